// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Builds roll requests and turns hits into item stacks. */
public class LootRolls {
    private final LootInterface loot;

    LootRolls(LootInterface loot) {
        this.loot = loot;
    }

    public RollRequest forMob(String tableOrCategoryRef, RollContext context, int level, MobLoot.Rank rank) {
        return new RollRequest(loot, tableOrCategoryRef, context, level, rank);
    }

    /** The hit as stacks of at most the max stack size; throws for an item ref that names no item. */
    public List<ItemStack> create(LootResult.Hit hit) {
        String ref = hit.item() == null ? "" : hit.item().toLowerCase(Locale.ROOT);
        Material material = Material.matchMaterial(ref.startsWith("minecraft:") ? ref.substring(10) : ref);
        if (material == null || material.isAir() || !material.isItem())
            throw new IllegalArgumentException("Unknown item " + hit.item());
        List<ItemStack> stacks = new ArrayList<>();
        int max = Math.max(1, material.getMaxStackSize());
        for (int left = hit.amount(); left > 0; left -= max) stacks.add(new ItemStack(material, Math.min(left, max)));
        return stacks;
    }
}
