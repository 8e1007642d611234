// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core.item.RewardPouches;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Loot tables registered per plugin (replaced as a whole on each reload), rolls, mob loot and pouches. */
public class LootInterface {
    private final Map<String, Registered> tables = new ConcurrentHashMap<>();
    private final LootRolls rolls = new LootRolls(this);
    private final RewardPouches pouches;
    private final MobLootInterface mobs;

    public LootInterface(BrirotorCore core) {
        pouches = new RewardPouches(core);
        NamespacedKey owner = new NamespacedKey(core, "loot_owner"), rolled = new NamespacedKey(core, "loot_rolled");
        mobs = new MobLootInterface() {
            @Override
            public void claim(Plugin plugin, Entity entity) {
                entity.getPersistentDataContainer().set(owner, PersistentDataType.STRING, plugin.getName());
            }

            @Override
            public void markRolled(Entity entity) {
                entity.getPersistentDataContainer().set(rolled, PersistentDataType.STRING, "true");
            }

            @Override
            public Iterable<ItemStack> extras(Plugin plugin, MobLoot.Kill kill, Consumer<String> problems) {
                List<ItemStack> drops = new ArrayList<>();
                String suffix = ":entities/" + kill.entityTypeKey();
                RollContext context = RollContext.of(kill.entity().getLocation()).withSource(kill.source());
                for (String id : ids()) {
                    if (!id.endsWith(suffix)) continue;
                    LootResult result = rolls.forMob(id, context, kill.level(), kill.rank()).random(new Random()).roll();
                    result.problems().forEach(problems);
                    for (LootResult.Hit hit : result.hits()) {
                        try { drops.addAll(rolls.create(hit)); } catch (RuntimeException bad) { problems.accept(bad.getMessage()); }
                    }
                }
                return drops;
            }
        };
    }

    /** Replaces every table of the plugin with these (ids like "plugin:mobs/tier_1"). */
    public void replace(Plugin plugin, Map<String, LootTable> replacement) {
        tables.put(plugin.getName(), new Registered(plugin, new LinkedHashMap<>(replacement)));
    }

    public boolean exists(String tableId) {
        return table(tableId) != null;
    }

    /** preferred when it is a category ref or a known table, else fallback. */
    public String choose(String preferred, String fallback) {
        if (preferred == null || preferred.isBlank()) return fallback;
        String id = preferred.trim();
        return id.startsWith("category:") || exists(id) ? id : fallback;
    }

    public MobLootInterface mobs() {
        return mobs;
    }

    public LootRolls rolls() {
        return rolls;
    }

    public RewardPouches pouches() {
        return pouches;
    }

    /** The table of an enabled plugin, or null. */
    LootTable table(String id) {
        for (Registered registered : tables.values()) {
            LootTable table = registered.plugin.isEnabled() ? registered.tables.get(id) : null;
            if (table != null) return table;
        }
        return null;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Registered registered : tables.values()) if (registered.plugin.isEnabled()) ids.addAll(registered.tables.keySet());
        return ids;
    }

    private record Registered(Plugin plugin, Map<String, LootTable> tables) {
    }
}
