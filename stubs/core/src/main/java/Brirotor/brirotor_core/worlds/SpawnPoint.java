// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import org.bukkit.Location;
import org.bukkit.World;

/** The spawn of a managed world. */
public record SpawnPoint(double x, double y, double z, float yaw, float pitch) {
    Location in(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
