/*
 * Shows a short-lived vision of 1 to 3 blocks beside a player's view and removes it when the
 * player looks at or nears it. show takes candidate offsets from AfterimageSpots and filters them
 * against the live world by height bounds, loaded chunk, air on solid ground and clear line of
 * sight. It then picks block data and opens a per-player BlockView. If that open throws
 * IllegalStateException, smoke particles are shown instead and nothing is tracked. Tracked
 * afterimages live in the active map, one per player UUID; tick ends expired, closed, offline or
 * denied entries and runs check on the rest, and end is the single path that removes an entry and
 * closes its view.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.visual.BlockPosition;
import Brirotor.brirotor_core.visual.BlockView;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The afterimage: for a short window, 1-3 blocks appear at the edge of sight
 * through a per-player block view. They vanish when looked at or approached.
 * If no view can be opened, a few smoke particles are shown instead.
 */
public final class AfterimageService {

    /**
     * Time from show until tick ends the afterimage, in the same millisecond clock as the now
     * arguments.
     */
    public static final long LIFETIME_MILLIS = 6_000L;
    /** Upper bound of blocks shown at once; randomized per showing. */
    private static final int MAX_BLOCKS = 3;

    private final Plugin plugin;
    private final CoreBridge core;

    /**
     * Holds the view to close on end, the world UID for the world-change test, the shown positions
     * for the vanish test, and the expiry time.
     */
    private record Active(BlockView view, java.util.UUID world, List<BlockPosition> cells, long until) {}

    private final Random random = new Random();
    /**
     * An entry exists only after a view was opened, never for the smoke fallback.
     */
    private final Map<UUID, Active> active = new HashMap<>();
    private final InsomniaConfig config;

    public AfterimageService(Plugin plugin, CoreBridge core, InsomniaConfig config) {
        this.config = config;
        this.plugin = plugin;
        this.core = core;
    }

    /** If afterimage is currently shown for player; */
    public boolean active(java.util.UUID player) {
        return active.containsKey(player);
    }

    /**
     * By default no cue is returned for any id; cues(...) replaces the lookup.
     */
    private java.util.function.Function<String, SoundCues.Cue> cues = id -> null;

    public void cues(java.util.function.Function<String, SoundCues.Cue> cues) {
        this.cues = cues;
    }

    /**
     * Show afterimage for player; returns true if it actually appears (the
     * particle fallback counts as shown).
     *
     * <p>One afterimage per player: a player who already has one gets none.
     */
    public boolean show(Player player, long now) {
        if (active.containsKey(player.getUniqueId())) return false;
        Location feet = player.getLocation();
        World world = feet.getWorld();

        if (world == null) return false;

        // Copied into a mutable list because shuffling needs one; the shuffle makes the first
        // qualifying offsets random.
        List<int[]> offsets = new ArrayList<>(AfterimageSpots.offsets(feet.getYaw()));
        java.util.Collections.shuffle(offsets, random);
        // want is 1..MAX_BLOCKS; for example, nextInt(3) returning 2 asks for 3 blocks.
        int want = 1 + random.nextInt(MAX_BLOCKS);
        Map<BlockPosition, BlockData> desired = new LinkedHashMap<>();
        int bx = feet.getBlockX(), by = feet.getBlockY(), bz = feet.getBlockZ();
        // Counts candidates examined; after 160 the scan stops even if fewer than want blocks were
        // found, which bounds world lookups per call.
        int checked = 0;

        for (int[] o: offsets) {
            if (desired.size() >= want || ++checked > 160) break;
            int x = bx + o[0], y = by + o[1], z = bz + o[2];

            // Keeps the cell strictly above the minimum height and at least two below the maximum,
            // so the ground block beneath it is inside the world.
            if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) continue;
            // x >> 4 and z >> 4 are chunk coordinates; unloaded chunks are skipped so the scan
            // never loads them.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
 
        Block cell = world.getBlockAt(x, y, z);
        Block ground = cell.getRelative(0, -1, 0);

        // The cell must be AIR or CAVE_AIR, and the block below must count as solid by the core
        // gameplay check.
        if (!AfterimageSpots.freeAirOnGround(
                cell.getType() == Material.AIR || cell.getType() == Material.CAVE_AIR,
                core.api().compat().gameplay().isSolid(ground))) continue;
        if (!lineOfSight(player, cell)) continue;

        // The block is chosen by ground type and a random roll; a string Bukkit cannot parse
        // throws IllegalArgumentException, and that spot is simply skipped.
        String data = AfterimageSpots.blockFor(ground.getType().name(), random.nextDouble());
        try {
            desired.put(new BlockPosition(x, y, z), Bukkit.createBlockData(data));
        } catch (IllegalArgumentException ignored) {}
    }
    // With no usable spot, nothing is shown and false is returned.
    if (desired.isEmpty()) return false;

    BlockView view;
    try {
        // If open throws IllegalStateException, smoke marks each chosen spot and true is returned,
        // but no entry is recorded, so check and tick do nothing for this showing.
        view = core.api().particle().visuals().open(plugin, player);
    } catch (IllegalStateException taken) {
        for (BlockPosition p : desired.keySet()) {
            core.particle(player, Particle.SMOKE,
                    new Location(world, p.x() + .5, p.y() + .4, p.z() + .5), 4, null);
        }
        return true;
    }
    view.replace(desired, 16);
    // The entry stores an immutable copy of the positions and the expiry now + 6000 ms.
    active.put(player.getUniqueId(), new Active(view, world.getUID(), List.copyOf(desired.keySet()), now + LIFETIME_MILLIS));
    return true;
}
    /**
     * Whether the eye has clear line of sight to the cell, so the afterimage is never
     * placed behind a wall.
     */
    private static boolean lineOfSight(Player player, Block cell) {
        Location eye = player.getEyeLocation();
        // Vector from the eye to the cell centre.
        Vector to = new Vector(cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5).subtract(eye.toVector());
        double distance = to.length();
        // An eye at the cell centre has no direction to trace, so this counts as no sight.
        if (distance < 1e-6) {
            return false;
        }
        // The trace ends 0.6 short of the centre, so the target's own centre is not traced into.
        // Passable blocks are ignored (last argument) and fluids are never hit, so only a block in
        // between counts.
        RayTraceResult hit = eye.getWorld().rayTraceBlocks(eye, to.normalize(), distance - 0.6,
                FluidCollisionMode.NEVER, true);
        return hit == null || hit.getHitBlock() == null;
    }

    /**
     * Ends the player's afterimage once the eye looks at one of its blocks (3D angle)
     * or comes horizontally close to it, playing the vanish sound; also ends it if
     * the player is no longer in the afterimage's world.
     */
    public void check(Player player) {
        // Cheap exit when no afterimage exists for anyone.
        if (active.isEmpty()) return;
        Active shown = active.get(player.getUniqueId());
        if (shown == null) return;

        Location eye = player.getEyeLocation();
        // Afterimage positions belong to one world; once the player is elsewhere or has no world,
        // the entry is ended without sound.
        if (eye.getWorld() == null || !eye.getWorld().getUID().equals(shown.world())) {
            end(player.getUniqueId());
            return;
        }

        Vector look = eye.getDirection();
        // The first cell that passes the vanish test ends the whole afterimage, with all its
        // blocks together, and returns.
        for (BlockPosition p: shown.cells()) {
            double dx = p.x() + 0.5 - eye.getX();
            double dy = p.y() + 0.5 - eye.getY();
            double dz = p.z() + 0.5 - eye.getZ();

            double angle = AfterimageSpots.angle3d(look.getX(), look.getY(), look.getZ(), dx, dy, dz);
            // Angle is measured in 3D against the look vector, while closeness uses only
            // horizontal distance; a cell 2 blocks away horizontally vanishes whatever the angle.
            if (AfterimageSpots.vanishes(angle, Math.hypot(dx, dz))) {
                // The sound is skipped when hallucinations are denied for the player, but the
                // afterimage still ends.
                if (!config.denied(InsomniaFlags.Key.HALLUCINATIONS, player)) {
                    SoundCues.play(config.volumeFor(player), player,
                            new Location(eye.getWorld(), p.x() + .5, p.y() + .5, p.z() + .5),
                            cues.apply("afterimage_vanish"), SoundCategory.AMBIENT, null);
                }
                end(player.getUniqueId());
                return;
            }
        }
    }

    public void tick(long now) {
        if (active.isEmpty()) {
            return;
        }
        // Keys are copied to an array first because end removes entries while the loop runs;
        // iterating the live key set would throw ConcurrentModificationException.
        for (java.util.UUID id : active.keySet().toArray(java.util.UUID[]::new)) {
            Active shown = active.get(id);
            Player player = Bukkit.getPlayer(id);
            // Ends the entry when the player is gone or offline, the lifetime has passed, the view
            // was closed elsewhere, or hallucinations are now denied; otherwise check runs the
            // vanish test.
            if (player == null
                    || !player.isOnline()
                    || now >= shown.until()
                    || shown.view().isClosed()
                    || config.denied(InsomniaFlags.Key.HALLUCINATIONS, player)) {
                end(id);
                continue;
            }
            check(player);
        }
    }

    //ends afterimage of a player, early or via lifetime; 
    public void end(java.util.UUID player) {
        // Removing first makes repeat calls no-ops, and the entry is gone even if close throws.
        Active shown = active.remove(player);
        if (shown == null) {
            return;
        }

        // A close failure is reported through core.high rather than thrown, so tick and shutdown
        // go on ending the other entries.
        try {
            shown.view().close();
        } catch (RuntimeException failure) {
            core.high("Afterimage cleanup failed: " + failure.getMessage());
        }
    }

    public void shutdown() {
        // Uses the same snapshot as tick because end changes the map; the clear afterwards empties
        // it outright.
        for (java.util.UUID id: active.keySet().toArray(java.util.UUID[]::new)) {
            end(id);
        }
        active.clear();
    }
}
