// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** Types of mob loot. */
public final class MobLoot {
    private MobLoot() {
    }

    public enum Rank { COMMON }

    /** A kill to roll extras for; killer may be null. */
    public record Kill(LivingEntity entity, String entityTypeKey, int level, Rank rank, Player killer, String source) {
    }
}
