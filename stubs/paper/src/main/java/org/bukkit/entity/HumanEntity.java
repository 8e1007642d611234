// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();
    InventoryView getOpenInventory();
    ItemStack getItemOnCursor();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    int getFoodLevel();
    void setFoodLevel(int value);
    float getSaturation();
    void setSaturation(float value);
    boolean isSleeping();
    /** @throws IllegalStateException when not sleeping */
    Location getBedLocation();
    boolean sleep(Location location, boolean force);
    void wakeup(boolean setSpawnLocation);
}
