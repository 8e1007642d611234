// Stand-in server (host): stands in for the server's internal player tick, so that the automatic wake-up at daylight
// has the frames Paper's has: ServerPlayer#stopSleepInBed called directly by Player#tick. Not the server's code.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.block.data.type.Bed;
import standin.server.Sleep;
import standin.server.world.StandInPlayer;

public final class Player {
    private Player() {}

    /**
     * One tick of a sleeper: without its bed it just gets up (no event, as vanilla's bed check); else the sleep
     * counter, and getting up when it is day (a cancelled leave keeps it in bed).
     */
    public static void tick(StandInPlayer player) {
        if (!player.isSleeping()) return;
        if (!(player.getBedLocation().getBlock().getBlockData() instanceof Bed)) {
            player.getUp();
            return;
        }
        player.countSleepTick();
        if (Sleep.isDay(player.getWorld())) ServerPlayer.stopSleepInBed(player);
    }
}
