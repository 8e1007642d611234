/*
 * Tracks players who chose a wake time and, for each world with such sleepers, runs a repeating
 * task that adds extra ticks to the world clock in proportion to how many eligible players are
 * sleeping. sleepUntil records a Sleeper and starts the world's Run when none exists. Each tick
 * drops stale sleepers, wakes those whose target has arrived, and stops the Run once nobody is
 * left short of a target. The sleepers and runs maps are shared by the task and the event
 * handlers, which forget sleepers, hold players in bed before their target and cancel the vanilla
 * night skip. shutdown cancels every Run and clears all state.
 */
package at.brirotor.insomnia.sleep;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.schedule.TaskGroup;

import at.brirotor.insomnia.compat.paper26.BedLeaveOrigin;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.ui.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Speeds up the clock of a world while players sleep toward a chosen wake time. */
public final class SleepAccelerator implements Listener {
    /**
     * Ticks per full day; comparing floorDiv by this value before and after a time change shows
     * whether a day boundary was crossed.
     */
    private static final long DAY = 24_000L;

    private final Plugin plugin;
    private final InsomniaConfig config;
    private final Messages texts;
    private final API api;
    private final TaskGroup tasks;
    /**
     * Keyed by player UUID; entries leave through tick, bed leave, quit, world change, release and
     * shutdown.
     */
    private final Map<UUID, Sleeper> sleepers = new HashMap<>();
    /**
     * Keyed by world UUID, so each world has at most one repeating task.
     */
    private final Map<UUID, Run> runs = new HashMap<>();
    /**
     * The default holds nobody, so the rest lock has no effect until waitingForRest is called.
     */
    private Predicate<UUID> waitingForRest = id -> false;

    /** Lets rest keep a sleeper in bed while the predicate holds for them. */
    public void waitingForRest(Predicate<UUID> waiting) {
        this.waitingForRest = waiting;
    }

    /**
     * target is an absolute full time; clock is kept so the target can be recomputed if the world
     * time jumps backwards.
     */
    private static final class Sleeper {
        final UUID world;
        int clock;
        long target;

        Sleeper(UUID world, int clock, long target) {
            this.world = world;
            this.clock = clock;
            this.target = target;
        }
    }

    /**
     * Per-world task state: lastTime is the full time left by the previous tick, ticks throttles
     * action-bar updates, and announcedSpeed is the speed last shown, or 0 when not accelerating.
     */
    private static final class Run {
        final SleepSpeed.Carry carry = new SleepSpeed.Carry();
        BukkitTask task;
        long lastTime;
        int ticks;
        double announcedSpeed;
    }

    public SleepAccelerator(final Plugin plugin, final API api, final InsomniaConfig config, final Messages texts) {
        this.plugin = plugin;
        this.api = api;
        this.config = config;
        this.texts = texts;
        this.tasks = api.tasks().of(plugin, "sleep-acceleration");
    }

    /** A sleeping percentage above 100 makes the night unreachable and disables skipping. */
    static boolean skippingAllowed(final Integer percentage) {
        // A null value means the rule could not be read and still allows skipping; 101 returns
        // false.
        return percentage == null || percentage <= 100;
    }

    public boolean active(final World world) {
        if (world == null || !config.accelerationEnabled() || world.getEnvironment() != World.Environment.NORMAL) return false;
        try {
            // Worlds managed by the world generator are left alone.
            if (api.worldGenerator().worlds().managed(world)) return false;
        } catch (final RuntimeException ignored) {
            // If the generator cannot be asked, treat the world as ineligible.
            return false;
        }
        final List<String> listed = config.accelerationWorlds();
        // An empty list admits every world; names match case-insensitively.
        if (!listed.isEmpty() && listed.stream().noneMatch(name -> name.equalsIgnoreCase(world.getName()))) return false;
        if (clockFrozen(world)) return false;
        return skippingAllowed(world.getGameRuleValue(GameRule.PLAYERS_SLEEPING_PERCENTAGE));
    }

    public boolean clockFrozen(final World world) {
        // Only an explicit false counts as frozen; a missing rule does not.
        return Boolean.FALSE.equals(world.getGameRuleValue(
                api.compat().gameplay().booleanGameRule("DO_DAYLIGHT_CYCLE", "ADVANCE_TIME")));
    }

    /** Reapply the same hard exclusions used before a sleeper is allowed into the bed. */
    public void apply() {
        // Only removes state from worlds that became ineligible; it never starts a run.
        for (final World world : Bukkit.getWorlds()) if (!active(world)) release(world.getUID());
    }

    private void release(final UUID world) {
        stopRun(world);
        // removeIf on the values view removes the matching entries from the map itself.
        sleepers.values().removeIf(sleeper -> sleeper.world.equals(world));
    }

    public OptionalLong sleepUntil(final Player player, final int clockTicks) {
        final World world = player.getWorld();
        if (!active(world)) return OptionalLong.empty();
        final long target = WakeTimes.target(world.getFullTime(), clockTicks);
        // A second choice by the same player replaces the first.
        sleepers.put(player.getUniqueId(), new Sleeper(world.getUID(), clockTicks, target));
        Run run = runs.get(world.getUID());
        // Later sleepers in the same world join the existing run; lastTime is anchored to the
        // current time so the first tick sees no false day crossing.
        if (run == null) {
            run = new Run();
            run.lastTime = world.getFullTime();
            final UUID id = world.getUID();
            run.task = tasks.timer(1L, 1L, () -> tick(id));
            runs.put(id, run);
        }
        return OptionalLong.of(target);
    }

    public OptionalLong target(final UUID player) {
        final Sleeper sleeper = sleepers.get(player);
        return sleeper == null ? OptionalLong.empty() : OptionalLong.of(sleeper.target);
    }

    /**
     * The run is not stopped here; the next tick stops it if no sleeper remains short of a target.
     */
    public void forget(final UUID player) {
        sleepers.remove(player);
    }

    private void tick(final UUID worldId) {
        final World world = Bukkit.getWorld(worldId);
        final Run run = runs.get(worldId);
        if (world == null || run == null || !active(world)) {
            stopRun(worldId);
            return;
        }

        final long now = world.getFullTime();
        if (now < run.lastTime) {
            // The clock moved backwards, e.g. through /time set; re-anchor the stored targets.
            for (final Sleeper sleeper : sleepers.values()) if (sleeper.world.equals(worldId)) sleeper.target = WakeTimes.target(now, sleeper.clock);
        } else if (Math.floorDiv(now, DAY) > Math.floorDiv(run.lastTime, DAY)) {
            nightPassed(world);
        }
        // Recorded before extra ticks are added, which later overwrite it with the new time.
        run.lastTime = now;

        int sleeping = 0;
        long earliest = Long.MAX_VALUE;
        final List<Player> due = new ArrayList<>();
        for (Iterator<Map.Entry<UUID, Sleeper>> iterator = sleepers.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<UUID, Sleeper> entry = iterator.next();
            final Sleeper sleeper = entry.getValue();
            if (!sleeper.world.equals(worldId)) continue;
            final Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline() || !player.getWorld().equals(world) || !player.isSleeping()) {
                // Drop sleepers who went offline, left the world or are no longer in bed.
                iterator.remove();
                continue;
            }
            // Due players are counted neither as sleeping nor for the earliest target.
            if (now >= sleeper.target) {
                due.add(player);
            } else {
                // Spectators and sleep-ignored players still stay tracked but do not count toward
                // sleeping, the same as in countedPlayers.
                if (player.getGameMode() != GameMode.SPECTATOR && !player.isSleepingIgnored()) sleeping++;
                earliest = Math.min(earliest, sleeper.target);
            }
        }
        // Wake outside the iteration; waking fires bed-leave events that change the sleeper map.
        for (final Player player : due) {
            player.wakeup(false);
            sleepers.remove(player.getUniqueId());
        }
        // No sleeper is still short of a target, so there is nothing left to accelerate.
        if (earliest == Long.MAX_VALUE) {
            stopRun(worldId);
            return;
        }
        // The max keeps players at least equal to sleeping.
        final int players = Math.max(sleeping, countedPlayers(world));
        final Boolean advance = world.getGameRuleValue(
                api.compat().gameplay().booleanGameRule("DO_DAYLIGHT_CYCLE", "ADVANCE_TIME"));
        // With nobody sleeping the rule is skipped; canAccelerate then treats it as 100, needs at
        // least 1 sleeper and returns false.
        final Integer percentage = sleeping == 0 ? null : world.getGameRuleValue(GameRule.PLAYERS_SLEEPING_PERCENTAGE);
        final boolean accelerate = canAccelerate(sleeping, players, percentage, world.getTime(), config.accelerateDaytime());
        final double speed = Boolean.FALSE.equals(advance) || !accelerate
                ? 1.0
                : SleepSpeed.speed(sleeping, players,
                config.accelerationMinSpeed(), config.accelerationMaxSpeed(), config.accelerationCurve());
        // Never add world ticks past the earliest target; stop one tick short of it.
        final long extra = run.carry.extra(speed, earliest - now - 1L);
        if (extra > 0L) {
            try {
                world.setFullTime(now + extra);
            } catch (final IllegalArgumentException noClock) {
                // The world refused the time change; stop accelerating it.
                stopRun(worldId);
                return;
            }
            // A dawn reached by acceleration clears the weather like a real night.
            final long after = world.getFullTime();
            if (Math.floorDiv(after, DAY) > Math.floorDiv(now, DAY)) nightPassed(world);
            run.lastTime = after;
        }

        // run.ticks only advances while the bar is enabled and speed is above 1, so updates go out
        // on the 1st, 21st, 41st accelerated tick and so on.
        if (config.accelerationActionBar() && speed > 1.0 && run.ticks++ % 20 == 0) {
            // Sleeping viewers get every update unless their sleep_updates preference is false;
            // awake viewers get one only when the speed differs from the last announced value.
            for (final Player viewer : world.getPlayers()) if (viewer.getGameMode() != GameMode.SPECTATOR
                    && (viewer.isSleeping() || run.announcedSpeed != speed)
                    && (!viewer.isSleeping() || api.settings().prefs().bool(plugin, viewer, "sleep_updates", true)))
                api.compat().platform().sendActionBar(viewer, texts.component(viewer, "sleep_choice.action_bar",
                        "sleeping", sleeping, "players", players,
                        "speed", SleepSpeed.label(speed, locale(viewer))));
            run.announcedSpeed = speed;
        } else if (speed <= 1.0) run.announcedSpeed = 0.0;
    }

    static boolean canAccelerate(final int sleeping, final int players, final Integer percentage,
                                 final long time, final boolean daytime) {
        // For 3 players at 50 percent, 3 * 50 / 100.0 = 1.5 rounds up to 2; the max makes 0
        // players or 0 percent still need 1 sleeper.
        final int needed = Math.max(1, (int) Math.ceil(players * (percentage == null ? 100 : percentage) / 100.0));
        // Requires a time of day of 12_000 or later unless daytime acceleration is configured.
        return skippingAllowed(percentage) && sleeping >= needed && (time >= 12_000L || daytime);
    }

    private Locale locale(final Player player) {
        try {
            return api.compat().platform().locale(player);
        } catch (final RuntimeException unknown) {
            // Labels fall back to the root locale when the viewer's locale cannot be read.
            return Locale.ROOT;
        }
    }

    private static int countedPlayers(final World world) {
        int count = 0;
        for (final Player player : world.getPlayers()) if (player.getGameMode() != GameMode.SPECTATOR && !player.isSleepingIgnored()) count++;
        return count;
    }

    /** Clears rain and thunder once a night has passed, unless the weather cycle is turned off. */
    private void nightPassed(final World world) {
        // Nothing to clear when neither rain nor thunder is active.
        if (!world.hasStorm() && !world.isThundering()) return;
        final Boolean weather = world.getGameRuleValue(
                api.compat().gameplay().booleanGameRule("DO_WEATHER_CYCLE", "ADVANCE_WEATHER"));
        if (Boolean.FALSE.equals(weather)) return;
        world.setStorm(false);
        world.setWeatherDuration(0);
        world.setThundering(false);
        world.setThunderDuration(0);
    }

    /**
     * Does nothing when the world has no run, so repeated calls are harmless.
     */
    private void stopRun(final UUID worldId) {
        final Run run = runs.remove(worldId);
        if (run != null && run.task != null) run.task.cancel();
    }

    /** Keeps rest-locked sleepers and sleepers short of their target in bed on an automatic daylight wake. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDaylightWake(final PlayerBedLeaveEvent event) {
        final Player player = event.getPlayer();
        final Sleeper sleeper = sleepers.get(player.getUniqueId());
        // The rest lock is checked first and holds the player even without a sleeper entry or in
        // an inactive world.
        if (waitingForRest.test(player.getUniqueId()) && !player.isDead() && BedLeaveOrigin.automaticDaylightWake()) {
            event.setCancelled(true);
            return;
        }
        // A sleeper recorded for another world is not held.
        if (sleeper == null || player.isDead() || !player.getWorld().getUID().equals(sleeper.world)) return;
        // Only automatic daylight wakes are cancelled; a player leaving the bed themselves is let
        // through.
        if (player.getWorld().getFullTime() < sleeper.target && active(player.getWorld())
                && BedLeaveOrigin.automaticDaylightWake()) event.setCancelled(true);
    }

    /** Forgets the sleeper and announces the wake time once the target was reached. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedLeave(final PlayerBedLeaveEvent event) {
        final Player player = event.getPlayer();
        // MONITOR with ignoreCancelled runs after the HIGHEST handler, so only a wake that
        // actually happens removes the entry; the wakeup in tick reaches here before tick's own
        // remove.
        final Sleeper sleeper = sleepers.remove(player.getUniqueId());
        if (sleeper != null && !player.isDead() && player.getWorld().getFullTime() >= sleeper.target)
            player.sendMessage(texts.chat(player, "sleep_choice.woke", "time", WakeTimes.clock(player.getWorld().getFullTime())));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Drops the sleeper; the world's run ends on its next tick if no other sleeper remains.
        forget(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        // A sleeper belongs to one world, so the entry is dropped on any world change.
        forget(event.getPlayer().getUniqueId());
    }

    /** Cancels the vanilla night skip in worlds where acceleration handles the night. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNightSkip(final TimeSkipEvent event) {
        // Vanilla skipping is cancelled only where this class would accelerate the same world.
        if (SkipReasons.isNightSkip(event) && active(event.getWorld())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(final WorldUnloadEvent event) {
        // Cancels the world's task and drops its sleepers before the world goes away.
        release(event.getWorld().getUID());
    }

    public void shutdown() {
        // Iterates a copy because stopRun removes entries from runs.
        for (final UUID id : List.copyOf(runs.keySet())) stopRun(id);
        tasks.close();
        sleepers.clear();
    }
}
