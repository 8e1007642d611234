// Stand-in server: an inventory in memory (slots hold copies on set; empty slots read as null).
package standin.server.world;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryType type;
    protected final ItemStack[] slots;
    private final int storage;

    /** storageSlots: how many leading slots addItem and firstEmpty use. */
    public StandInInventory(InventoryType type, int size, int storageSlots) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.storage = storageSlots;
    }

    @Override public InventoryType getType() { return type; }
    public ItemStack getItem(int index) { return slots[index]; }

    @Override public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int amount = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < storage && amount > 0; s++) {
                ItemStack in = slots[s];
                if (in == null || !in.isSimilar(item) || in.getAmount() >= max) continue;
                int moved = Math.min(amount, max - in.getAmount());
                in.setAmount(in.getAmount() + moved);
                amount -= moved;
            }
            for (int s = 0; s < storage && amount > 0; s++) {
                if (slots[s] != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, max));
                slots[s] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override public ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }

    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(slots, storage); }

    @Override public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public void clear() { Arrays.fill(slots, null); }
    /**
     * Walks a copy of the slot array and cannot write back, while Bukkit's inventory iterator is a
     * ListIterator whose set changes the slot.
     */
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
