// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Holds a player's respawn location; isBedSpawn is dropped here, unlike Bukkit, whose isBedSpawn()
 * returns it.
 */
public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() { return respawnLocation; }

    public void setRespawnLocation(Location respawnLocation) {
        if (respawnLocation == null || respawnLocation.getWorld() == null)
            throw new IllegalArgumentException("Respawn location and its world can not be null");
        this.respawnLocation = respawnLocation;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
