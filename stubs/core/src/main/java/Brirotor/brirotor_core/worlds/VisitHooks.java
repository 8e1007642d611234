// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Callbacks of a managed world's owner for each visit. */
public interface VisitHooks {
    void arrived(Player player, Visit visit);

    void leaving(Player player, Visit visit, ExitReason reason);

    /** Where a visitor respawns inside the world; null for the world spawn. */
    Location respawn(Player player, Visit visit);
}
