package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.loot.LootTable;
import Brirotor.brirotor_core.loot.MobLootInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Builds the loot tables for the custom-mob tiers and claims spawned
 * entities for mob loot.
 */
public final class InsomniaMobLoot {

    public static final String NAMESPACE = "vystorminsomnia";
    public static final String CATEGORY = "category:mob_drop_common";
    /** Upper bound for the amount of a single drop entry. */
    public static final int MAX_AMOUNT = 64;

    private InsomniaMobLoot() {
    }

    /** Rarity rank for a chance clamped to 0..1; lower chances give higher ranks. */
    static int rank(double chance) {
        // For example, chance 0.25 gives rank 7500, chance 1 gives 0, and chance 0 or below gives
        // 10000.
        return (int) Math.round((1D - Math.max(0D, Math.min(1D, chance))) * 10_000D);
    }

    /**
     * Claims {@code entity} for mob loot. Does nothing without a plugin;
     * runtime failures of the mob-loot service are ignored.
     */
    public static void claim(MobLootInterface mobLoot, Plugin plugin, Entity entity) {
        if (plugin == null) return;
        try {
            // Runtime exceptions from the mob-loot service are swallowed, so a failed claim leaves
            // the entity unclaimed without error.
            mobLoot.claim(plugin, entity);
        } catch (RuntimeException ignored) {
        }
    }

    public static String tableId(int tier) {
        // For example, tier 3 gives "vystorminsomnia:mobs/tier_3".
        return NAMESPACE + ":mobs/tier_" + tier;
    }

    public static String itemRef(Material material) {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    /** One loot table per tier, keyed by its table id. */
    public static Map<String, LootTable> tables(List<InsomniaMobService.Tier> tiers) {
        // Insertion order follows the tier list. A later tier with the same id replaces the
        // earlier table.
        Map<String, LootTable> tables = new LinkedHashMap<>();
        for (InsomniaMobService.Tier tier : tiers) {
            tables.put(tableId(tier.id()), table(tier.drops()));
        }
        return tables;
    }

    /**
     * The tier's drop table: each drop becomes one entry with its clamped
     * amount range, its chance and a rank derived from that chance.
     */
    static LootTable table(List<InsomniaMobService.DropDefinition> drops) {
        List<LootTable.Entry> entries = new ArrayList<>();
        for (InsomniaMobService.DropDefinition drop : drops) {
            // Keep the amounts within 1..MAX_AMOUNT and max >= min.
            int min = Math.max(1, Math.min(MAX_AMOUNT, drop.min()));
            // For example, min 0 and max 100 become 1..64, and min 10 with max 5 becomes 10..10.
            int max = Math.max(min, Math.min(MAX_AMOUNT, drop.max()));
            double chance = Math.max(0D, Math.min(1D, drop.chance()));
            int rank = rank(chance);
            entries.add(new LootTable.Entry(
                    itemRef(drop.material()), min, max, rank, rank, LootTable.Options.NONE.withChance(chance)));
        }
        return new LootTable(1, 1, 1D, entries, true);
    }
}
