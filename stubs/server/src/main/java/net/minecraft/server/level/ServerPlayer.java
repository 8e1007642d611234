// Stand-in server (host): stands in for the server's internal player where it leaves a bed, so that every bed leave
// runs through a method ServerPlayer#stopSleepInBed, as on Paper. Not the server's code.
package net.minecraft.server.level;

import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import standin.server.world.StandInPlayer;

public final class ServerPlayer {
    private ServerPlayer() {}

    /** Fires PlayerBedLeaveEvent (bed spawn true, as Paper); unless cancelled the player gets up. True when it got up. */
    public static boolean stopSleepInBed(StandInPlayer player) {
        if (!player.isSleeping()) return false;
        PlayerBedLeaveEvent event = new PlayerBedLeaveEvent(player, player.getBedLocation().getBlock(), true);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        player.getUp();
        return true;
    }
}
