// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.region;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core.commands.CommandRegistry;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Registry of plugin-defined area flags, answered from the regions' flags maps. */
public class AreaFlags {
    private final BrirotorCore core;
    private final Regions regions;

    AreaFlags(BrirotorCore core, Regions regions) {
        this.core = core;
        this.regions = regions;
    }

    /** A handle for the flag; regions set it under its id in their flags map. */
    public AreaFlag register(Plugin plugin, String id, AreaFlag.Kind kind, String labelRef, String descRef) {
        return new Flag(id, labelRef);
    }

    /** Both kinds are answered from the location; the label names the flag in the denial text. */
    private final class Flag implements AreaFlag {
        final String id, labelRef;

        Flag(String id, String labelRef) {
            this.id = id;
            this.labelRef = labelRef;
        }

        @Override
        public boolean allowed(Location location) {
            return regions.flag(location, id, true);
        }

        @Override
        public boolean allowed(Player player, Location location) {
            return allowed(location == null && player != null ? player.getLocation() : location);
        }

        @Override
        public boolean allowedOrTell(Player player, Location location) {
            if (allowed(player, location)) return true;
            if (player != null) {
                String label;
                try { label = core.api().lang().resolve(labelRef, player); } catch (RuntimeException e) { label = id; }
                player.sendMessage(CommandRegistry.coreText(core, player, "area-flag.denied",
                        "§cThat is not allowed here (" + label + ").", "flag", label));
            }
            return false;
        }
    }
}
