// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import java.util.List;

/** Outcome of a roll: the hits and the non-fatal problems met on the way. */
public record LootResult(List<Hit> hits, List<String> problems) {
    /**
     * One drop. tier is the rank rolled for; probability the chance the entry had; entry its index
     * in the table. This replacement does not enchant or keep pity counters, so enchantLevel and
     * enchantSeed are 0 and pity is false.
     */
    public record Hit(String item, int amount, int rarity, String tier, double probability, String table, int entry,
            int enchantLevel, long enchantSeed, boolean pity) {
    }
}
