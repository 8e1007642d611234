// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One roll against a table id or a "category:<name>" ref (which rolls the context's self table).
 * The level (0..1000) raises every entry's chance by up to a factor of two.
 */
public final class RollRequest {
    private final LootInterface loot;
    private final String ref;
    private final RollContext context;
    private final int level;
    private final MobLoot.Rank rank;
    private Random random = new Random();

    RollRequest(LootInterface loot, String ref, RollContext context, int level, MobLoot.Rank rank) {
        this.loot = loot;
        this.ref = ref;
        this.context = context == null ? RollContext.of(null) : context;
        this.level = level;
        this.rank = rank == null ? MobLoot.Rank.COMMON : rank;
    }

    public RollRequest random(Random random) {
        this.random = random;
        return this;
    }

    public LootResult roll() {
        List<LootResult.Hit> hits = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        String id = ref != null && ref.startsWith("category:") ? context.self() : ref;
        LootTable table = id == null || id.isBlank() ? null : loot.table(id);
        if (table == null) {
            problems.add((id == null ? "No table for " + ref : "Unknown loot table " + id) + context.describe());
            return new LootResult(List.of(), problems);
        }
        int span = Math.max(0, table.maxRolls() - table.minRolls());
        int rolls = Math.max(0, table.minRolls() + (span > 0 ? random.nextInt(span + 1) : 0));
        double boost = 1D + Math.max(0, Math.min(1000, level)) / 1000D;
        List<LootTable.Entry> entries = table.entries();
        for (int roll = 0; roll < rolls && !entries.isEmpty(); roll++) {
            if (random.nextDouble() >= table.rollChance()) continue;
            if (table.independent()) {
                for (int i = 0; i < entries.size(); i++) tryEntry(id, i, entries.get(i), boost, hits, problems);
            } else {
                int total = entries.stream().mapToInt(entry -> Math.max(1, entry.weight())).sum();
                int pick = random.nextInt(total), index = 0;
                while ((pick -= Math.max(1, entries.get(index).weight())) >= 0) index++;
                tryEntry(id, index, entries.get(index), boost, hits, problems);
            }
        }
        return new LootResult(List.copyOf(hits), List.copyOf(problems));
    }

    private void tryEntry(String table, int index, LootTable.Entry entry, double boost, List<LootResult.Hit> hits,
            List<String> problems) {
        double chance = Math.min(1D, (entry.options() == null ? 1D : entry.options().chance()) * boost);
        if (entry.item() == null || entry.item().isBlank()) {
            problems.add("Entry " + index + " of " + table + " has no item");
            return;
        }
        if (random.nextDouble() >= chance) return;
        int min = Math.max(1, entry.min()), max = Math.max(min, entry.max());
        int amount = min + (max > min ? random.nextInt(max - min + 1) : 0);
        hits.add(new LootResult.Hit(entry.item(), amount, entry.rarity(), rank.name(), chance, table, index, 0, 0L, false));
    }
}
