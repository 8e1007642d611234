// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** The player's client reported a state change (UI hidden or shown). */
public final class BrirotorClientStateEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean uiHiddenChanged;

    BrirotorClientStateEvent(Player player, boolean uiHiddenChanged) {
        super(player);
        this.uiHiddenChanged = uiHiddenChanged;
    }

    public boolean uiHiddenChanged() {
        return uiHiddenChanged;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
