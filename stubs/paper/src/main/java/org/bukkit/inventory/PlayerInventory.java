// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.inventory;

/** Slots as in Bukkit: 0-35 storage (0-8 hotbar), 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getHelmet();
    ItemStack getChestplate();
    ItemStack getLeggings();
    ItemStack getBoots();
    /** Never null: air when empty. */
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
}
