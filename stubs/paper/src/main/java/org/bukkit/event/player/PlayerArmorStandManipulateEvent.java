// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    /**
     * playerItem, armorStandItem and slot are ignored here, whereas Paper keeps them for its
     * getters.
     */
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity, ItemStack playerItem,
            ItemStack armorStandItem, EquipmentSlot slot, EquipmentSlot hand) {
        super(who, clickedEntity, hand);
    }

    @Override
    public ArmorStand getRightClicked() { return (ArmorStand) clickedEntity; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
