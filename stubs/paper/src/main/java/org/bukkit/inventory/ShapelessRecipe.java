// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe whose ingredients may lie anywhere in the grid (up to 9). */
public class ShapelessRecipe implements Recipe, Keyed {
    /**
     * Keyed shapeless recipe: the result is cloned in and out, and each ingredient unit is one
     * single-item stack, nine at most.
     */
    private final NamespacedKey key;
    private final ItemStack output;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.output = result.clone();
    }

    public ShapelessRecipe addIngredient(Material ingredient) { return addIngredient(1, ingredient); }

    public ShapelessRecipe addIngredient(int count, Material ingredient) {
        if (ingredients.size() + count > 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        for (int i = 0; i < count; i++) ingredients.add(new ItemStack(ingredient, 1));
        return this;
    }

    public List<ItemStack> getIngredientList() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : ingredients) copy.add(stack.clone());
        return copy;
    }

    @Override
    public ItemStack getResult() { return output.clone(); }

    @Override
    public NamespacedKey getKey() { return key; }
}
