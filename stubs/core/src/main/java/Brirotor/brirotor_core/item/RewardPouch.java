// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.item;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A durable per-player queue of reward bundles, credited once per claim id and claimed one bundle at a time. */
public interface RewardPouch {
    /** False while a delivery interrupted by a crash is unresolved (resolved by reconnected). */
    boolean readyForVisit(UUID player);

    /** Bundles waiting to be claimed. */
    int pending(UUID player);

    /** Delivers the oldest pending bundle into the player's inventory. */
    ClaimResult claim(Player player);

    /** Queues the items as one bundle; a claim id already credited to the player is ignored. */
    void credit(UUID player, String claimId, ItemStack... items);

    /** Resolves an interrupted delivery when the player is back. */
    void reconnected(Player player);

    enum ClaimResult { DELIVERED, EMPTY, FULL, BUSY, RECOVERY_REQUIRED }
}
