/*
 * Spawns one hidden armor stand per player at a dark spot ahead of them that they can see, shows
 * it only to that player and dresses it in client-side armor. It ends the sighting when the player
 * stares at it, walks close, waits too long or leaves. show picks a spot, spawns and tags the
 * stand, records a WatcherBook sighting and schedules dress; tick, called with a millisecond
 * clock, accumulates gaze and asks WatcherBook.decide for an ending; end removes the stand and can
 * play a smoke puff. Each stand carries a scoreboard tag and an NBT key, so cleanupOrphans and
 * handleDeath also recognise stands the book no longer tracks.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.schedule.TaskGroup;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class WatcherService {

    /** NBT key carrying the owner on the stand, so stands can be found without the book. */
    public static final String TAG = "insomnia_watcher";
    /**
     * The second marker isOrphan checks; it is added in the spawn configurator, before the NBT key
     * is set.
     */
    public static final String SCOREBOARD_TAG = "brirotor_insomnia_watcher";

    /** Spot attempts per spawn. */
    private static final int ATTEMPTS = 16;

    /** Standable ground is found this far up/down from the feet. */
    private static final int VERTICAL = 8;

    private final Plugin plugin;
    private final CoreBridge core;
    private final TaskGroup tasks;
    private final Random random = new Random();
    private final WatcherBook book = new WatcherBook();
    private final InsomniaConfig config;
    /**
     * Zero means tick has not run yet; otherwise it holds the previous tick's time, used to
     * measure elapsed gaze time.
     */
    private long lastTick;

    public WatcherService(Plugin plugin, CoreBridge core, InsomniaConfig config) {
        this.config = config;
        this.plugin = plugin;
        this.core = core;
        // The group that schedules dress; shutdown closes it.
        tasks = core.api().tasks().of(plugin, "watcher");
    }

    public boolean active(UUID owner) {
        return book.of(owner) != null;
    }

    /** Looks up sound cues by id; yields none until set. */
    private java.util.function.Function<String, SoundCues.Cue> cues = id -> null;

    /**
     * Until this is called, every cue lookup returns null, and that null is what SoundCues.play
     * receives.
     */
    public void cues(java.util.function.Function<String, SoundCues.Cue> cues) {
        this.cues = cues;
    }

    /**
     * True for an untracked armor stand that carries the watcher scoreboard tag or the
     * watcher NBT key.
     */
    public boolean isOrphan(Entity entity) {
        // Tracked stands are never orphans, so cleanupOrphans and handleDeath leave live sightings
        // alone.
        if (!(entity instanceof ArmorStand) || book.tracks(entity.getUniqueId())) return false;
        return entity.getScoreboardTags().contains(SCOREBOARD_TAG)
                || core.getNbt(entity, TAG) != null;
    }

    /** Removes watcher stands in loaded worlds that are no longer tracked. */
    public void cleanupOrphans() {
        // Only the entities each loaded world returns are scanned.
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand stand : world.getEntitiesByClass(ArmorStand.class)) {
                if (isOrphan(stand)) stand.remove();
            }
        }
    }

    /**
     * Spawn a watcher for the owner.
     *
     * @param preview true to ignore the light level
     */
    public boolean show(Player owner, long now, boolean preview) {
        // One sighting per owner; returning here also keeps book.add from rejecting a second entry
        // for the same owner.
        if (active(owner.getUniqueId())) return false;
        Location spot = spot(owner, preview);
        if (spot == null) return false;
        // The flag is checked at the chosen spot, not at the owner's position.
        if (config.deniedAt(InsomniaFlags.Key.INSOMNIA_MOBS, spot)) return false;

        // The configurator runs before the stand joins the world, so it is never visible to other
        // players even briefly.
        ArmorStand stand = owner.getWorld().spawn(spot, ArmorStand.class, entity -> {
            // Hidden from everyone; only the owner is shown the stand below.
            entity.setVisibleByDefault(false);
            // Not persistent, so it is not saved with its chunk.
            entity.setPersistent(false);
            entity.setMarker(true);          // no hitbox
            entity.setVisible(false);        // only the armor is seen
            entity.setGravity(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setBasePlate(false);
            entity.setArms(true);
            entity.setCollidable(false);
            entity.setCanPickupItems(false);
            entity.addScoreboardTag(SCOREBOARD_TAG);
            // Each armor slot is locked against both adding and removing, so no one can put items
            // on the stand or take them off.
            for (EquipmentSlot slot : new EquipmentSlot[] {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                entity.addEquipmentLock(slot, ArmorStand.LockType.ADDING_OR_CHANGING);
                entity.addEquipmentLock(slot, ArmorStand.LockType.REMOVING_OR_CHANGING);
            }
        });
        // Nothing has been recorded yet, so a cancelled spawn leaves no state behind.
        if (!stand.isValid()) return false; // spawn was cancelled

        // If tagging or showing throws, the stand is removed and no sighting is recorded, so no
        // half-made watcher is left.
        try {
            core.setNbt(stand, TAG, owner.getUniqueId().toString());
            owner.showEntity(plugin, stand);
        } catch (RuntimeException failure) {
            stand.remove();
            core.high("Watcher not shown: " + failure.getMessage());
            return false;
        }
        // The sound plays at most six blocks towards the spot rather than at the spot itself,
        // which is 24 to 40 blocks away.
        SoundCues.play(config.volumeFor(owner), owner, towards(owner, spot), cues.apply("watcher_appear"), SoundCategory.AMBIENT, null);

        // spawnedAt uses the same clock as tick's now, which decide compares it against for
        // expiry; gaze starts at zero.
        book.add(new WatcherBook.Sighting(owner.getUniqueId(), stand.getUniqueId(),
                spot.getWorld().getUID(), spot.getX(), spot.getY(), spot.getZ(), now, 0L));

        // The armor is sent a little later, once the owner's client knows the stand.
        UUID ownerId = owner.getUniqueId();
        // dress looks the sighting up again by owner, so it does nothing if the sighting ended
        // during the delay.
        tasks.later(2L, () -> dress(ownerId));
        return true;
    }

    /** Sends dark leather armor for the stand to the owner only. */
    private void dress(UUID ownerId) {
        WatcherBook.Sighting sighting = book.of(ownerId);
        Player owner = Bukkit.getPlayer(ownerId);
        // Covers an owner who went offline or a sighting that has ended.
        if (sighting == null || owner == null) return;
        Entity entity = Bukkit.getEntity(sighting.entity());
        if (!(entity instanceof ArmorStand stand) || !stand.isValid()) return;

        Map<EquipmentSlot, org.bukkit.inventory.ItemStack> clothes = new java.util.EnumMap<>(EquipmentSlot.class);
        clothes.put(EquipmentSlot.HEAD, leather(Material.LEATHER_HELMET));
        clothes.put(EquipmentSlot.CHEST, leather(Material.LEATHER_CHESTPLATE));
        clothes.put(EquipmentSlot.LEGS, leather(Material.LEATHER_LEGGINGS));
        clothes.put(EquipmentSlot.FEET, leather(Material.LEATHER_BOOTS));
        // The armor exists only on the owner's client; the server-side stand stays bare.
        owner.sendEquipmentChange(stand, clothes);
    }

    /** A nearly black leather armor piece. */
    private static org.bukkit.inventory.ItemStack leather(Material material) {
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(material);
        if (item.getItemMeta() instanceof org.bukkit.inventory.meta.LeatherArmorMeta meta) {
            meta.setColor(org.bukkit.Color.fromRGB(0x15, 0x14, 0x1a));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** A standable, visible spot in the spawn window, facing the owner; null if none found. */
    private Location spot(Player owner, boolean preview) {
        Location eye = owner.getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return null;
        for (int tries = 0; tries < ATTEMPTS; tries++) {
            // Within 60 degrees either side of where the player faces.
            double bearing = Math.toRadians(eye.getYaw() + (random.nextDouble() * 120.0 - 60.0));
            double distance = WatcherBook.MIN_DISTANCE
                    + random.nextDouble() * (WatcherBook.MAX_DISTANCE - WatcherBook.MIN_DISTANCE);
            // Uses the game's yaw convention, where facing is (-sin, cos): at yaw 0 and distance
            // 30, x stays put and z is 30 ahead.
            int x = (int) Math.floor(eye.getX() - Math.sin(bearing) * distance);
            int z = (int) Math.floor(eye.getZ() + Math.cos(bearing) * distance);
            // Never load a chunk for a spawn check.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            // The ground search starts at the block the owner's feet are in.
            int baseY = owner.getLocation().getBlockY();
            Block feet = standable(world, x, baseY, z);
            if (feet == null) continue;
            // The random distance is measured to an unfloored point, and moving to the block
            // centre can shift it by up to about 0.7, so a draw of 24.1 may land at 23.6 and is
            // rejected here.
            if (!WatcherBook.distanceOk(Math.hypot(x + 0.5 - eye.getX(), z + 0.5 - eye.getZ()))) continue;
            // Preview skips the darkness check.
            if (!preview && !WatcherBook.darkEnough(feet.getLightLevel())) continue;
            // 1.6 above the feet is the head height, the same offset tick uses for gaze.
            Location spot = new Location(world, x + 0.5, feet.getY() + 1.6, z + 0.5);
            // The head has to be in clear line of sight.
            if (!clearSight(eye, spot)) continue;
            Location placed = new Location(world, x + 0.5, feet.getY(), z + 0.5);
            Vector toEye = eye.toVector().subtract(placed.toVector());
            // The yaw turns the stand to face the owner: with the owner 10 blocks towards -z,
            // atan2(-0, -10) gives 180 degrees, facing -z.
            placed.setYaw((float) Math.toDegrees(Math.atan2(-toEye.getX(), toEye.getZ())));
            return placed;
        }
        return null;
    }

    /**
     * The nearest block within VERTICAL of baseY with passable, non-liquid feet and head
     * and a solid block below, trying above before below at each offset.
     */
    private Block standable(World world, int x, int baseY, int z) {
        // The +1 keeps a block below the lowest feet, and the -3 keeps room above for the head
        // block.
        int low = Math.max(world.getMinHeight() + 1, baseY - VERTICAL);
        int high = Math.min(world.getMaxHeight() - 3, baseY + VERTICAL);
        for (int departure = 0; departure <= VERTICAL; departure++) {
            // The order is baseY, then +1, -1, +2, -2 and so on, so the nearest ground wins and
            // ties go to the higher block.
            for (int y : departure == 0 ? new int[] {baseY} : new int[] {baseY + departure, baseY - departure}) {
                if (y < low || y > high) continue;
                Block feet = world.getBlockAt(x, y, z);
                Block head = feet.getRelative(0, 1, 0);
                if (feet.isPassable() && !feet.isLiquid()
                        && head.isPassable() && !head.isLiquid()
                        && core.api().compat().gameplay().isSolid(feet.getRelative(0, -1, 0))) {
                    return feet;
                }
            }
        }
        return null;
    }

    private static boolean clearSight(Location eye, Location target) {
        Vector direction = target.toVector().subtract(eye.toVector());
        double length = direction.length();
        // A zero-length ray is not traced; it counts as blocked.
        if (length < 1.0e-6) return false;
        // Any block hit between the eye and the target blocks the view.
        RayTraceResult hit = eye.getWorld().rayTraceBlocks(eye, direction.normalize(), length,
                FluidCollisionMode.NEVER, true);
        return hit == null || hit.getHitBlock() == null;
    }

    /** Elapsed time is measured between ticks, capped at two seconds. */
    public void tick(long now) {
        // The first tick counts as 1000 ms; after that, elapsed is clamped to 0 to 2000. Ticks at
        // 5000 and 5500 give 500, and a 10-second stall gives 2000, which alone reaches
        // GAZE_MILLIS.
        long elapsed = lastTick == 0 ? 1_000 : Math.min(2_000, Math.max(0, now - lastTick));
        lastTick = now;
        // lastTick advances even when empty, so the first elapsed for a new sighting measures only
        // the gap since the previous tick.
        if (book.isEmpty()) return;

        // Iterates a snapshot, so calling end inside the loop is allowed.
        for (WatcherBook.Sighting sighting : book.all()) {
            Player owner = Bukkit.getPlayer(sighting.owner());
            Entity entity = Bukkit.getEntity(sighting.entity());
            // A missing stand, a sleeping or dead owner, or a change of world all end the sighting
            // as OWNER_GONE with no puff.
            boolean ownerInWorld = owner != null && owner.isOnline() && !owner.isDead()
                    && !owner.isSleeping() && entity != null && entity.isValid()
                    && owner.getWorld().getUID().equals(sighting.world());
            // Ends quietly once hallucinations are denied for the owner.
            if (ownerInWorld && config.denied(InsomniaFlags.Key.HALLUCINATIONS, owner)) {
                end(sighting.owner(), false);
                continue;
            }

            // With the owner gone, MAX_VALUE keeps the approach check from firing; OWNER_GONE
            // takes precedence anyway.
            double horizontal = Double.MAX_VALUE;
            if (ownerInWorld) {
                Location eye = owner.getEyeLocation();
                double dx = sighting.x() - eye.getX();
                double dy = sighting.y() + 1.6 - eye.getY(); // head height
                double dz = sighting.z() - eye.getZ();
                // Only the horizontal distance is used for approach; dy matters only for the gaze
                // angle.
                horizontal = Math.hypot(dx, dz);
                Vector look = eye.getDirection();
                // Looking needs the angle below GAZE_ANGLE and a clear line to the head, so
                // staring through a wall does not count.
                boolean looking = AfterimageSpots.angle3d(look.getX(), look.getY(), look.getZ(), dx, dy, dz)
                        < WatcherBook.GAZE_ANGLE
                        && clearSight(eye, new Location(eye.getWorld(), sighting.x(), sighting.y() + 1.6, sighting.z()));
                // The loop variable is replaced so decide sees the updated gaze.
                sighting = book.gaze(sighting.owner(), looking, elapsed);
                // Re-send the armor while she is being looked at.
                if (looking) dress(sighting.owner());
            }

            WatcherBook.End end = WatcherBook.decide(sighting, now, ownerInWorld, horizontal);
            if (end == WatcherBook.End.NONE) continue;
            // Only LOOKED_AT and APPROACHED get the puff; EXPIRED and OWNER_GONE end quietly.
            end(sighting.owner(),
                    end == WatcherBook.End.LOOKED_AT || end == WatcherBook.End.APPROACHED);
        }
    }

    /**
     * @param puff whether to play the reaction (smoke particle and vanish sound) for the
     *             owner, if they are still in the sighting's world.
     */
    public void end(UUID owner, boolean puff) {
        // Removing first makes a repeated end for the same owner a no-op.
        WatcherBook.Sighting sighting = book.remove(owner);
        if (sighting == null) return;
        Entity entity = Bukkit.getEntity(sighting.entity());
        // The stand is removed whether or not the puff plays.
        if (entity != null) entity.remove();
        Player player = Bukkit.getPlayer(owner);
        // The puff and sound need the player to still be in the sighting's world, since the
        // coordinates belong to that world.
        if (puff && player != null && player.getWorld().getUID().equals(sighting.world())) {
            // The smoke is placed one block above the feet, at body height.
            Location where = new Location(player.getWorld(), sighting.x(), sighting.y() + 1.0, sighting.z());
            core.particle(player, Particle.SMOKE, where, 8, null);
            // The sound comes from the direction of the stand.
            SoundCues.play(config.volumeFor(player), player, towards(player, where), cues.apply("watcher_vanish"), SoundCategory.AMBIENT, null);
        }
    }

    /** At most six blocks from the eye towards the target. */
    private static Location towards(Player player, Location target) {
        Location eye = player.getEyeLocation();
        Vector to = target.toVector().subtract(eye.toVector());
        double length = to.length();
        if (length < 1.0e-6) return eye;
        // The offset is scaled to at most six blocks: a target 30 away is scaled by 6/30 = 0.2,
        // giving six blocks, while a target 4 away is scaled by 1, landing on the target itself.
        return eye.clone().add(to.multiply(Math.min(6.0, length) / length));
    }

    /** Clears drops and experience for tracked or orphaned watcher stands. */
    public boolean handleDeath(EntityDeathEvent event) {
        // Returns false and leaves the event untouched for any other entity.
        if (!book.tracks(event.getEntity().getUniqueId()) && !isOrphan(event.getEntity())) return false;
        event.getDrops().clear();
        event.setDroppedExp(0);
        return true;
    }

    /** Removes every tracked stand, forgets all sightings and closes the task group. */
    public void shutdown() {
        // Each stand is removed without a puff.
        for (WatcherBook.Sighting sighting : book.all()) end(sighting.owner(), false);
        book.clear();
        tasks.close();
    }
}
