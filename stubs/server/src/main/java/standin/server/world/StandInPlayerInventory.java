// Stand-in server: a player's inventory (Bukkit's 41 slots) in memory.
package standin.server.world;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player inventory of 41 slots laid out as in Bukkit: HAND maps to the held hotbar slot 0 to 8,
 * boots to helmet to 36 to 39, and the off hand to 40.
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private int held;

    StandInPlayerInventory() { super(InventoryType.PLAYER, 41, 36); }

    private static int slot(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    /** Never null: air when the slot is empty. */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slot(slot, held));
        return item == null ? ItemStack.empty() : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slot(slot, held), item); }
    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
