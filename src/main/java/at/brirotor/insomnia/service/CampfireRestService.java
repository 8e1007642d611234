/*
 * Lets tired players shed fatigue while they stay near a lit campfire. The public tick(now)
 * throttles itself, then checks each online player's eligibility: game mode, alive and awake, not
 * busy, not in combat, and fatigue above the configured floor. It hands the player's position, the
 * time and a lazy campfire search to the RestTracker, whose returned step becomes a start message
 * plus a history mark, a fatigue reduction, or a stop notice on the action bar. After each pass
 * the tracker keeps only players who are still online. An outside check for busy players can be
 * set through busyWhen.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.compat.PlatformCompatInterface;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.ui.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;

public final class CampfireRestService {

    private final InsomniaConfig config;
    private final FatigueService fatigue;
    private final SleepService sleep;
    private final ActivityService activity;
    private final PlatformCompatInterface platform;
    private final RestTracker tracker = new RestTracker();
    /**
     * Defaults to never busy, so eligible() can always call test without a null check.
     */
    private Predicate<UUID> busy = id -> false;
    /**
     * Starts at 0, so the first call to tick(now) always runs a full pass.
     */
    private long nextTickAt;

    public CampfireRestService(InsomniaConfig config, FatigueService fatigue, SleepService sleep,
                               ActivityService activity, PlatformCompatInterface platform) {
        this.config = config;
        this.fatigue = fatigue;
        this.sleep = sleep;
        this.activity = activity;
        this.platform = platform;
    }

    /** Sets the check that marks a player as busy; null resets it to never busy. */
    public void busyWhen(Predicate<UUID> busy) {
        this.busy = busy == null ? id -> false : busy;
    }

    public boolean resting(UUID player) {
        return tracker.resting(player);
    }

    /** Rest pass over all online players, throttled to one run per 900 units of {@code now}. */
    public void tick(long now) {
        if (now < nextTickAt) return;
        // Example: a pass at now=1000 sets this to 1900, so calls from 1000 to 1899 return at
        // once; the unit is whatever the caller passes as now.
        nextTickAt = now + 900L;
        if (!config.campfireRestEnabled()) {
            // While the feature is off, all rest progress is dropped, so turning it back on never
            // resumes an old rest.
            tracker.clear();
            return;
        }

        List<UUID> online = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
            tick(player, now);
        }
        // The online list is built during the loop, so retain drops tracker entries for players
        // who left since the last pass.
        tracker.retain(online);
    }

    private void tick(Player player, long now) {
        UUID id = player.getUniqueId();
        Location location = player.getLocation();
        World world = location.getWorld();
        // With no world the player is skipped entirely and their tracker entry is left unchanged.
        if (world == null) return;

        PlayerFatigueState state = fatigue.state(id).orElse(null);
        double floor = config.campfireMinFatigue();
        // Fatigue must be strictly above the floor: a player sitting exactly at the floor can't
        // start resting, and a missing fatigue state also makes the player ineligible.
        boolean eligible = state != null
                && state.fatigue() > floor
                && eligible(player, now);

        // The flag is only consulted for players who could rest or already are resting.
        if ((eligible || tracker.resting(id)) && config.denied(InsomniaFlags.Key.REST_BONUS, player)) {
            // Forgetting, rather than stopping, ends the rest without sending the stopped notice.
            tracker.forget(id);
            return;
        }

        // The campfire search goes in as a supplier rather than a value, so the block scan runs
        // only if the tracker invokes it.
        RestTracker.Step step = tracker.update(id, world.getUID(), location.getX(), location.getY(),
                location.getZ(), now, eligible, config.campfireSettleMillis(),
                () -> campfireNear(location, config.campfireRadius()));
        switch (step) {
            case STARTED -> {
                send(player, "rest.started", "floor", fmt(floor));
                fatigue.markHistory(id, now, "rest_started");
            }
            // A null state reaches recover only here, and recover returns early on it.
            case RESTING -> recover(player, state, floor, tracker.elapsedSeconds(id, now));
            case STOPPED -> actionBar(player, "rest.stopped");
            // Any other step needs no message and no fatigue change.
            default -> { }
        }
    }

    private boolean eligible(Player player, long now) {
        GameMode mode = player.getGameMode();
        // Only survival and adventure players can rest; creative and spectator never can.
        if (mode != GameMode.SURVIVAL && mode != GameMode.ADVENTURE) return false;
        if (player.isDead() || player.isSleeping()) return false;
        UUID id = player.getUniqueId();
        // Both the server's own sleep flag (above) and SleepService's record are checked, so a
        // player counted as sleeping by either can't rest.
        return !sleep.isSleeping(id) && !busy.test(id) && !activity.inCombat(id, now);
    }

    private void recover(Player player, PlayerFatigueState state, double floor, double seconds) {
        if (state == null) return;
        double before = state.fatigue();
        // The new value comes from RestTracker.recovered, given the current fatigue, the floor,
        // the per-second rate and the seconds spent resting.
        double after = RestTracker.recovered(before, floor, config.campfireFatiguePerSecond(), seconds);
        if (after < before) {
            // The reduction is applied to raw fatigue as a difference. Example: before 70, after
            // 65, raw 80 gives setFatigue(80 - 5) = 75.
            fatigue.setFatigue(player.getUniqueId(), state.rawFatigue() - (before - after));
        }
        // Reaching the floor completes the rest with a chat message; above it, the player instead
        // sees progress on the action bar.
        if (after <= floor) {
            tracker.complete(player.getUniqueId());
            send(player, "rest.floor", "floor", fmt(floor));
        } else {
            actionBar(player, "rest.bar", "fatigue", fmt(after), "floor", fmt(floor));
        }
    }

    /**
     * Scans a square of (2r+1)² columns, each from two blocks below the player's block to one
     * above, and stops at the first lit campfire. Example: radius 3 checks 7 × 7 × 4 = 196 blocks.
     * A negative radius runs no loop iterations and returns false.
     */
    public static boolean campfireNear(Location center, int radius) {
        World world = center.getWorld();
        if (world == null) return false;
        int bx = center.getBlockX();
        int by = center.getBlockY();
        int bz = center.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -2; dy <= 1; dy++) {
                    Block block = world.getBlockAt(bx + dx, by + dy, bz + dz);
                    if (litCampfire(block.getType(), block.getBlockData())) return true;
                }
            }
        }
        return false;
    }

    /**
     * Block data that is not Lightable, including null, counts as unlit.
     */
    static boolean litCampfire(Material type, Object data) {
        return (type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE)
                && data instanceof Lightable lightable
                && lightable.isLit();
    }

    private void send(Player player, String key, Object... args) {
        player.sendMessage(config.message(player, key, args));
    }

    private void actionBar(Player player, String key, Object... args) {
        Messages messages = config.messages();
        // Without a Messages bundle the action bar is silently skipped; chat messages go through
        // config.message instead.
        if (messages == null) return;
        platform.sendActionBar(player, messages.component(player, key, args));
    }

    private static String fmt(double value) {
        // Rounds to a whole number, for example 12.6 gives "13". Locale.ROOT keeps the digits the
        // same whatever the server's locale.
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
