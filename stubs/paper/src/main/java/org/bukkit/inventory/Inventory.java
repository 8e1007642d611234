// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/** Empty slots read as null. */
public interface Inventory extends Iterable<ItemStack> {
    void setItem(int index, ItemStack item);
    /** Fills matching stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    ItemStack[] getContents();
    /** The slots addItem fills (for a player, 0-35). */
    ItemStack[] getStorageContents();
    void setContents(ItemStack[] items) throws IllegalArgumentException;
    void clear();
    InventoryType getType();
}
