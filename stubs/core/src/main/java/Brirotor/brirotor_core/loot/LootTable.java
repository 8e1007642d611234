// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import java.util.List;

/**
 * A loot table: between minRolls and maxRolls rolls, each happening with rollChance. An
 * independent table tries every entry with its own chance on each roll; otherwise one entry is
 * picked by weight and then kept with its chance.
 */
public record LootTable(int minRolls, int maxRolls, double rollChance, List<Entry> entries, boolean independent) {
    public LootTable {
        entries = List.copyOf(entries);
    }

    /** One possible drop: an item ref ("minecraft:echo_shard"), an amount range, rarity and pick weight. */
    public record Entry(String item, int min, int max, int rarity, int weight, Options options) {
    }

    /** Per-entry options; NONE means always kept once picked. */
    public record Options(double chance) {
        public static final Options NONE = new Options(1D);

        public Options withChance(double chance) {
            return new Options(chance);
        }
    }
}
