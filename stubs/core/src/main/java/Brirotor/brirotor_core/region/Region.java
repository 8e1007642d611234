// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.region;

import java.util.Map;

import org.bukkit.Location;

/** A box region of one world (bounds inclusive, block coordinates) with a free-form kind and flags. */
public record Region(String id, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
        String kind, int priority, Map<String, Boolean> flags) {

    public boolean contains(Location location) {
        return location != null && location.getWorld() != null && location.getWorld().getName().equals(world)
                && location.getBlockX() >= minX && location.getBlockX() <= maxX
                && location.getBlockY() >= minY && location.getBlockY() <= maxY
                && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }
}
