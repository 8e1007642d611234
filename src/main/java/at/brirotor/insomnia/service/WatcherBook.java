/*
 * Keeps the active watcher sightings and the pure rules for when one may spawn and how it ends.
 * byOwner holds each sighting by owner, and ownerByEntity maps the stand's id back to its owner;
 * add, remove and clear keep both maps in step, so an owner and an entity each appear at most
 * once. A caller adds a sighting, feeds elapsed time through gaze on each tick, passes the current
 * sighting to decide, and removes it once the result is not NONE.
 */
package at.brirotor.insomnia.service;

import java.util.UUID;

/**
 * Tracks watcher sightings, at most one per owner and one per entity.
 *
 * <p>Pure: no Bukkit types. The service feeds it positions, gaze and time; this class
 * holds the state and decides how a sighting ends.
 */
public final class WatcherBook {

    /** Spawn window, in horizontal blocks from the owner's eye. */
    public static final double MIN_DISTANCE = 24.0;
    /**
     * Together with MIN_DISTANCE this forms the inclusive window that distanceOk checks.
     */
    public static final double MAX_DISTANCE = 40.0;

    /** Horizontal distance below which the sighting ends as approached. */
    public static final double APPROACH_DISTANCE = 14.0;

    /** How close to the crosshair she has to be, in degrees, to count as looking. */
    public static final double GAZE_ANGLE = 10.0;

    /** Accumulated gaze time that ends the sighting. */
    public static final long GAZE_MILLIS = 2_000L;
    /** Time after spawning at which the sighting expires. */
    public static final long LIFETIME_MILLIS = 45_000L;

    /** How a sighting ends; NONE while it goes on. */
    public enum End { NONE, LOOKED_AT, APPROACHED, EXPIRED, OWNER_GONE }

    /** One sighting, kept by ids and coordinates rather than Bukkit handles. */
    public record Sighting(
            UUID owner,
            UUID entity,
            UUID world,
            double x, double y, double z,
            long spawnedAt,
            long gazeMillis
    ) {
        /** Gaze is the only thing that changes; everything else is fixed at spawn. */
        Sighting withGaze(long millis) {
            // Records are immutable, so gaze progress is kept by storing this new copy back into
            // byOwner.
            return new Sighting(owner, entity, world, x, y, z, spawnedAt, millis);
        }
    }

    /**
     * byOwner holds the sightings themselves; ownerByEntity is only an index used by tracks and by
     * remove, and must mirror it.
     */
    private final java.util.Map<UUID, Sighting> byOwner = new java.util.HashMap<>();
    private final java.util.Map<UUID, UUID> ownerByEntity = new java.util.HashMap<>();

    /** @return false when the owner or the entity is already tracked. */
    public boolean add(Sighting sighting) {
        // Both checks run before either put, so a rejected add leaves both maps unchanged.
        if (byOwner.containsKey(sighting.owner()) || ownerByEntity.containsKey(sighting.entity())) {
            return false;
        }
        byOwner.put(sighting.owner(), sighting);
        ownerByEntity.put(sighting.entity(), sighting.owner());
        return true;
    }

    public Sighting of(UUID owner) {
        return byOwner.get(owner);
    }

    public boolean tracks(UUID entity) {
        return ownerByEntity.containsKey(entity);
    }

    public boolean isEmpty() {
        return byOwner.isEmpty();
    }

    public int size() {
        return byOwner.size();
    }

    public java.util.Collection<Sighting> all() {
        // A snapshot, so callers can end or remove sightings while iterating over it, as the
        // service's tick does.
        return java.util.List.copyOf(byOwner.values());
    }

    public Sighting remove(UUID owner) {
        Sighting sighting = byOwner.remove(owner);
        // Drops the entity index entry too, so tracks stops reporting the stand.
        if (sighting != null) ownerByEntity.remove(sighting.entity());
        return sighting;
    }

    /** Forgets every sighting without touching any entity. */
    public void clear() {
        byOwner.clear();
        ownerByEntity.clear();
    }

    /**
     * Adds the elapsed time to the owner's gaze while they are looking; otherwise the
     * sighting is returned unchanged.
     */
    public Sighting gaze(UUID owner, boolean looking, long millis) {
        Sighting sighting = byOwner.get(owner);
        if (sighting == null || !looking) return sighting;
        // Negative elapsed time is clamped to zero so gaze never shrinks; for example, 1500 stored
        // plus 700 gives 2200, which reaches GAZE_MILLIS.
        Sighting grown = sighting.withGaze(sighting.gazeMillis() + Math.max(0, millis));
        byOwner.put(owner, grown);
        return grown;
    }

    /**
     * Decide the ending. The owner being gone takes precedence, then gaze, then
     * approach, then expiry.
     *
     * @param ownerInWorld false when the owner or the stand is no longer usable
     * @param horizontal   horizontal distance from the owner's eye
     */
    public static End decide(Sighting sighting, long now, boolean ownerInWorld, double horizontal) {
        if (!ownerInWorld) return End.OWNER_GONE;
        // The order makes gaze win over the later checks: a sighting with 2000 ms of gaze that is
        // also 10 blocks away and past its lifetime still ends as LOOKED_AT.
        if (sighting.gazeMillis() >= GAZE_MILLIS) return End.LOOKED_AT;
        if (horizontal < APPROACH_DISTANCE) return End.APPROACHED;
        // For example, spawnedAt 10_000 and now 55_000 give 45_000, which is not below
        // LIFETIME_MILLIS, so the sighting has expired.
        if (now - sighting.spawnedAt() >= LIFETIME_MILLIS) return End.EXPIRED;
        return End.NONE;
    }

    /** The spawn window. */
    public static boolean distanceOk(double horizontal) {
        // Both bounds are inclusive: 24.0 and 40.0 pass, 23.9 does not.
        return horizontal >= MIN_DISTANCE && horizontal <= MAX_DISTANCE;
    }

    /** Light level 7 or below counts as dark. */
    public static boolean darkEnough(int lightLevel) {
        return lightLevel <= 7;
    }
}
