// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerExpChangeEvent extends PlayerEvent {
    private int exp;

    public PlayerExpChangeEvent(Player player, int expAmount) {
        super(player);
        this.exp = expAmount;
    }

    public int getAmount() { return exp; }

    public void setAmount(int amount) { this.exp = amount; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
