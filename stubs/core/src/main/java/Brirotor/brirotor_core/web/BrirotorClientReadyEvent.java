// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** The player's client mod announced itself; HUD elements can be sent from now on. */
public final class BrirotorClientReadyEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    BrirotorClientReadyEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
