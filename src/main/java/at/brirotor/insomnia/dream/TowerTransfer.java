/*
 * Moves a player between two towers in two phases. request checks that the player stands near the
 * button of a tower on the current side, starts loading the destination chunk asynchronously and
 * stores a single Pending. tick is then called repeatedly and either drops the transfer, keeps
 * waiting, or teleports once the chunk is done and the delay has passed. Arrival flips side and
 * starts a cooldown, so the next request must use a tower on the other side.
 */
package at.brirotor.insomnia.dream;

import Brirotor.brirotor_core.compat.GameplayCompatInterface;
import Brirotor.brirotor_core.compat.PlatformCompatInterface;

import at.brirotor.insomnia.dream.world.DreamLayout;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

final class TowerTransfer {
    enum Result { IDLE, WAITING, ARRIVED, REFUSED, FAILED, MISDIRECTED }

    private final PlatformCompatInterface platform;
    private final GameplayCompatInterface gameplay;
    /**
     * Starts at 0 and toggles between 0 and 1 only on ARRIVED.
     */
    private int side;
    private long cooldownUntil;
    private Pending pending;

    TowerTransfer(PlatformCompatInterface platform, GameplayCompatInterface gameplay) {
        this.platform = platform;
        this.gameplay = gameplay;
    }

    int side() { return side; }
    boolean pending() { return pending != null; }

    Result request(Player player, DreamLayout.Tower tower, long now, boolean allowed,
                   long delayMillis) {
        if (!allowed || pending != null || now < cooldownUntil || tower.side() != side
                || !player.isOnline() || player.isDead())
            return Result.REFUSED;

        Location button = at(player.getWorld(), tower.button());
        // 30.25 is 5.5 squared, so the player must be within 5.5 blocks of the button centre.
        if (player.getLocation().distanceSquared(button) > 30.25) return Result.REFUSED;

        Location target = at(player.getWorld(), tower.destination());
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(0.0F);
        try {
            // Shifting block coordinates right by 4 gives chunk coordinates; for example, block x
            // -17 gives chunk -2.
            var ready = platform.getChunkAtAsync(
                    target.getWorld(), target.getBlockX() >> 4, target.getBlockZ() >> 4, true);
            // The transfer expires 10 seconds after the request whatever the delay, so a delay of
            // 10 seconds or more always ends in REFUSED.
            pending = new Pending(player.getLocation().clone(), target, ready,
                    now + delayMillis, now + 10_000L);
            return Result.WAITING;
        } catch (RuntimeException e) {
            return Result.FAILED;
        }
    }

    Result tick(Player player, long now, boolean allowed, long cooldownMillis) {
        Pending transfer = pending;
        if (transfer == null) return Result.IDLE;
        // 16.0 is 4 squared. Moving more than 4 blocks from where the request was made, changing
        // world or reaching expiry drops the transfer.
        if (!allowed || !player.isOnline() || player.isDead() || now >= transfer.expires
                || !transfer.origin.getWorld().equals(player.getWorld())
                || transfer.origin.distanceSquared(player.getLocation()) > 16.0) {
            pending = null;
            return Result.REFUSED;
        }
        if (!transfer.ready.isDone() || now < transfer.notBefore) return Result.WAITING;

        // Cleared before teleporting, so every outcome below ends this transfer; only ARRIVED
        // flips side or sets the cooldown.
        pending = null;
        if (transfer.ready.isCancelled() || transfer.ready.isCompletedExceptionally()
                || !safe(transfer.target)) return Result.FAILED;
        try {
            if (!player.teleport(transfer.target, PlayerTeleportEvent.TeleportCause.PLUGIN))
                return Result.FAILED;
        } catch (RuntimeException e) {
            return Result.FAILED;
        }
        // A teleport that reports success but leaves the player more than 2 blocks from the target
        // counts as MISDIRECTED.
        if (!transfer.target.getWorld().equals(player.getWorld())
                || player.getLocation().distanceSquared(transfer.target) > 4.0) {
            return Result.MISDIRECTED;
        }

        side = 1 - side;
        cooldownUntil = now + cooldownMillis;
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector());
        return Result.ARRIVED;
    }

    void cancel() { pending = null; }

    private static Location at(World world, DreamLayout.BlockPos pos) {
        return new Location(world, pos.x() + 0.5, pos.y(), pos.z() + 0.5);
    }

    private boolean safe(Location feet) {
        World world = feet.getWorld();
        // Safe means the feet and head blocks are passable and the block below is solid for
        // gameplay; an unloaded chunk is never safe.
        if (!world.isChunkLoaded(feet.getBlockX() >> 4, feet.getBlockZ() >> 4)) return false;
        Block block = feet.getBlock();
        return block.isPassable()
                && block.getRelative(0, 1, 0).isPassable()
                && gameplay.isSolid(block.getRelative(0, -1, 0));
    }

    private record Pending(Location origin, Location target,
                           CompletableFuture<Chunk> ready,
                           long notBefore, long expires) {}
}
