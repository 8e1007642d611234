package at.brirotor.insomnia.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Recovery from fatigue for players standing still, the basis for the campfire rest spots.
 *
 * A player only starts resting once they have been motionless for the
 * settling time. Movement ends the rest, and a finished spot stays
 * finished until its player moves.
 */
final class RestTracker {
    /** Movement up to this many blocks still counts as standing still. */
    static final double MOVE_TOLERANCE = 0.2;

    /** What one tick changed, so the caller can log transitions without polling the tracker separately. */
    enum Step { IDLE, STARTED, RESTING, STOPPED }

    private static final class Spot {
        UUID world;
        double x;
        double y;
        double z;
        long stillSince;
        long lastRestAt;
        boolean resting;
        /** Fully rewarded; stays so until the player moves. */
        boolean done;
    }

    private final Map<UUID, Spot> spots = new HashMap<>();

    /**
     * The spot position is fixed when the spot is created, so slow creeping adds up. The rest ends
     * once the player is more than 0.2 blocks from where they settled.
     */
    Step update(UUID player, UUID world, double x, double y, double z, long now, boolean eligible, long settleMillis, BooleanSupplier campfireNearby) {
        Spot spot = spots.get(player);
        if (spot != null && !moved(spot, world, x, y, z)) {
            // An ineligible player or a finished spot only ends a rest. A finished spot reports
            // IDLE because complete already cleared resting.
            if (eligible && !spot.done) {
                // The settle time counts from stillSince, which is reset on every move.
                if (now - spot.stillSince < settleMillis) {
                    return Step.IDLE;
                }
                // Resting needs a campfire nearby; losing it mid rest ends the rest like walking off.
                if (!campfireNearby.getAsBoolean()) {
                    return stop(spot);
                }
                if (spot.resting) {
                    return Step.RESTING;
                }
                spot.resting = true;
                // The first credit counts from the start of the rest, not from when the player
                // stopped moving.
                spot.lastRestAt = now;
                return Step.STARTED;
            }
            return stop(spot);
        }
        // New or moved player: a fresh spot, the settle timer restarts.
        boolean wasResting = spot != null && spot.resting;
        spot = new Spot();
        spot.world = world;
        spot.x = x;
        spot.y = y;
        spot.z = z;
        spot.stillSince = now;
        spots.put(player, spot);
        // A move during a rest reports STOPPED once. The new spot is not done, so moving away
        // makes a finished player eligible again.
        return wasResting ? Step.STOPPED : Step.IDLE;
    }

    /** Seconds since the last credit, for topping up fatigue recovery; capped at 5 seconds. */
    double elapsedSeconds(UUID player, long now) {
        Spot spot = spots.get(player);
        if (spot != null && spot.resting) {
            // Each call resets the clock, so a second call right after returns about 0. Going
            // backwards in time gives 0, and a 12 s gap credits only 5 s.
            double seconds = Math.max(0L, now - spot.lastRestAt) / 1_000.0;
            spot.lastRestAt = now;
            return Math.min(5.0, seconds);
        }
        return 0.0;
    }

    /** Marks the player's current spot as fully rewarded and ends the rest there. */
    void complete(UUID player) {
        Spot spot = spots.get(player);
        if (spot == null) {
            return;
        }
        spot.resting = false;
        spot.done = true;
    }

    boolean resting(UUID player) {
        Spot spot = spots.get(player);
        return spot != null && spot.resting;
    }

    void forget(UUID player) {
        spots.remove(player);
    }

    void retain(Collection<UUID> online) {
        // Drops the spots of every player not in online.
        spots.keySet().retainAll(online);
    }

    /** Forgets every spot. */
    void clear() {
        spots.clear();
    }

    private static Step stop(Spot spot) {
        if (!spot.resting) {
            return Step.IDLE;
        }
        spot.resting = false;
        return Step.STOPPED;
    }

    private static boolean moved(Spot spot, UUID world, double x, double y, double z) {
        if (!spot.world.equals(world)) {
            return true;
        }
        double dx = spot.x - x;
        double dy = spot.y - y;
        double dz = spot.z - z;
        // Compares squared distances, which avoids a square root: 0.2 blocks becomes 0.04.
        return dx * dx + dy * dy + dz * dz > MOVE_TOLERANCE * MOVE_TOLERANCE;
    }

    /** Fatigue after resting for the given seconds, clamped at the floor; a non-positive rate or duration keeps it unchanged. */
    static double recovered(double fatigue, double floor, double perSecond, double seconds) {
        // Example: fatigue 50, floor 10, 2 per second for 30 s gives max(10, -10), which is 10.
        if (!(fatigue <= floor) && perSecond > 0.0 && seconds > 0.0) {
            return Math.max(floor, fatigue - perSecond * seconds);
        }
        return fatigue;
    }
}
