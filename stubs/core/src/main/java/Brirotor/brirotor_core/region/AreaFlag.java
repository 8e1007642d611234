// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Handle of a registered area flag; a location is allowed unless a region there sets the flag false. */
public interface AreaFlag {
    boolean allowed(Location location);

    boolean allowed(Player player, Location location);

    /** allowed, and when denied the player is told so with the core's text. */
    boolean allowedOrTell(Player player, Location location);

    /** WORLD flags concern what happens at a place, PLAYER flags what happens to a player there. */
    enum Kind { WORLD, PLAYER }
}
