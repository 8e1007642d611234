/*
 * Drives random hallucination effects for tired online players: each tick rolls a stage-based
 * chance per player, asks the effect budget for permission, picks a weighted effect and applies
 * it, then records it in the budget and the fatigue history. Several effects leave per-player
 * state behind (eyelid pulse deadlines, one pending whisper, batches of hidden players), which
 * later scheduled tasks, player input or cleanup calls consume. connect wires the optional
 * services after construction; until then the afterimage, watcher, nodding-off and second-wind
 * effects are unavailable and both predicates answer false. force runs the same apply path as a
 * preview that bypasses chance and budget, while restoreVisibility, endVisuals and shutdown tear
 * the state down.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.schedule.TaskGroup;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;
import at.brirotor.insomnia.model.PlayerFatigueState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class HallucinationService {

    /** Forced id that previews the second wind instead of a hallucination effect. */
    public static final String SECOND_WIND = "second_wind";
    static final int EYELID_TICKS = 30;

    /**
     * Position, world UID, expiry time in epoch millis and sound key of the last whisper, kept so
     * input can stop the sound when the player turns towards it.
     */
    private record Whisper(UUID world, double x, double y, double z, long until, String key) {}

    /** Last whisper sound per player, to keep two in a row from repeating. */
    private final Map<UUID, String> lastWhisper = new HashMap<>();
    private final JavaPlugin plugin;
    private final InsomniaConfig config;
    private final CoreBridge core;
    private final FatigueService fatigue;
    private final SleepService sleep;
    private final Random random = new Random();
    /**
     * Earliest time of the next chance roll per player; a missing entry counts as 0, so a player's
     * first eligible tick rolls at once.
     */
    private final Map<UUID, Long> nextCheck = new HashMap<>();
    /**
     * Per viewer, one set of hidden player ids for each sight-loss effect still running; release
     * matches a set by identity, so overlapping effects each undo only their own batch.
     */
    private final Map<UUID, List<Set<UUID>>> hiddenPlayers = new HashMap<>();
    /**
     * Deadline for pending eyelid pulses; its presence also tells input that pulses may still be
     * running.
     */
    private final Map<UUID, Long> eyelidsUntil = new HashMap<>();
    private final Map<UUID, Whisper> whispers = new HashMap<>();
    private final VisibilityLocks visibility;
    private final TaskGroup tasks;
    /**
     * Initialised here so tick and shutdown work before connect replaces it.
     */
    private EffectBudget budget = new EffectBudget();
    private ActivityService activity;
    private AfterimageService afterimages;
    private WatcherService watchers;
    private MicrosleepService microsleep;
    private SecondWindService secondWind;
    /**
     * Both predicates answer false until connect supplies real ones.
     */
    private Predicate<Player> calmVisuals = player -> false;
    private Predicate<UUID> away = id -> false;

    public HallucinationService(JavaPlugin plugin, InsomniaConfig config, CoreBridge core,
                                FatigueService fatigue, SleepService sleep, VisibilityLocks visibility) {
        this.visibility = visibility;
        this.plugin = plugin;
        this.config = config;
        this.core = core;
        this.fatigue = fatigue;
        this.sleep = sleep;
        // The task group runs the delayed eyelid pulses and sight-loss releases, and is closed
        // first in shutdown.
        this.tasks = core.api().tasks().of(plugin, "hallucinations");
    }

    /**
     * Replaces the budget and installs the optional services; any service left null makes its
     * effect unavailable in available and a no-op in apply.
     */
    public void connect(ActivityService activity, EffectBudget budget,
                        AfterimageService afterimages, WatcherService watchers,
                        MicrosleepService microsleep, SecondWindService secondWind,
                        Predicate<Player> calmVisuals, Predicate<UUID> away) {
        this.activity = activity;
        this.budget = budget;
        this.afterimages = afterimages;
        this.watchers = watchers;
        this.microsleep = microsleep;
        this.secondWind = secondWind;
        this.calmVisuals = calmVisuals;
        this.away = away;
    }

    public EffectBudget budget() { return budget; }

    /**
     * Called repeatedly with the current time in millis; afterimage, watcher and whisper
     * housekeeping always run, the chance rolls only when hallucinations are enabled.
     */
    public void tick(long now) {
        // Afterimage/watcher timing is independent of hallucinations being enabled.
        if (afterimages != null) afterimages.tick(now);
        if (watchers != null) watchers.tick(now);
        // Drop whispers whose time is up.
        if (!whispers.isEmpty()) {
            // Expired whispers are dropped so input no longer tries to stop them.
            whispers.values().removeIf(w -> now >= w.until());
        }
        if (!config.hallucinationsEnabled()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // Sleeping or away players are skipped without touching nextCheck, so they roll on the
            // first tick after they return.
            if ((sleep != null && sleep.isSleeping(id)) || away.test(id)) continue;
            if (now < nextCheck.getOrDefault(id, 0L)) continue;
            // The next check is scheduled before rolling, so a failed roll or refused verdict
            // still waits the full interval; with an interval of 30000 ms, a roll at 100000 allows
            // the next one from 130000.
            nextCheck.put(id, now + config.hallucinationCheckMillis());
            InsomniaStage stage = fatigue.stage(id);
            // Chance comes from config per stage with a default; stages not listed give 0 and are
            // skipped. Example: EXHAUSTED with the default 0.05 passes only when nextDouble is at
            // most 0.05, about one check in twenty.
            double chance = switch (stage) {
                case TIRED -> config.hallucinationChance("chance_tired", 0.03);
                case EXHAUSTED -> config.hallucinationChance("chance_exhausted", 0.05);
                case OVERMUEDET -> config.hallucinationChance("chance_overmuedet", 0.18);
                case SLEEP_DEPRIVATION -> config.hallucinationChance("chance_sleep_deprivation", 0.35);
                default -> 0;
            };
            if (chance <= 0.0 || random.nextDouble() > chance || player.isDead()) continue;
            boolean combat = activity != null && activity.inCombat(id, now);
            // The budget weighs stage, an open container and combat; any verdict other than OK
            // skips this player until the next check.
            if (budget.verdict(id, now, stage, budget.containerOpen(id), combat) != EffectRules.Verdict.OK) continue;
            Effect effect = choose(player, stage, now);
            if (effect == null) continue;
            // Only effects that apply reports as shown are counted in the budget and written to
            // history.
            if (apply(player, effect, stage, now, false)) {
                budget.record(id, now, effect, stage);
                markHallucination(id, effect.id(), stage, now);
            }
        }
    }

    /** @return the history marker stored with a hallucination event. */
    public static String marker(String effect, InsomniaStage stage, double fatigue, double debt) {
        // Locale.ROOT keeps lowercasing and the decimal point independent of the server locale.
        // Example: marker("yawn", TIRED, 12.34, 5.0) gives
        // "hallucination:yawn:tired:fatigue=12.3:debt=5.0".
        return "hallucination:" + effect + ":" + stage.name().toLowerCase(Locale.ROOT)
            + ":fatigue=" + String.format(Locale.ROOT, "%.1f", fatigue)
            + ":debt=" + String.format(Locale.ROOT, "%.1f", debt);
    }

    private void markHallucination(UUID id, String effect, InsomniaStage stage, long now) {
        fatigue.markHistory(id, now, marker(effect, stage, fatigue.fatigue(id), fatigue.sleepDebt(id)));
    }

    private Effect choose(Player player, InsomniaStage stage, long now) {
        UUID id = player.getUniqueId();
        // Milliseconds since the last input, 0 without an activity service, and clamped at 0 if
        // the recorded input lies after now.
        long idle = activity == null ? 0 : Math.max(0, now - activity.lastInputAt(id));
        PlayerFatigueState state = fatigue.state(id).orElse(null);
        // A stimulant counts only while its end time is still after now; a player without stored
        // state has none.
        boolean stimulant = state != null && state.stimulantUntilEpochMillis() > now;
        EffectRules.Context ctx = new EffectRules.Context(idle, company(player),
            stimulant, calmVisuals.test(player), budget.firstInStage(id, stage));
        // The pool is filtered by available and weighted by the configured weight or the effect's
        // default, then copied into a mutable list so the watcher can be removed below.
        List<EffectRules.Weighted> pool = new ArrayList<>(EffectRules.pool(stage, ctx, this::available,
            effect -> config.hallucinationWeight(effect.id(), effect.defaultWeight())));
        // Overtired means OVERMUEDET or any stage declared after it in InsomniaStage.
        boolean overtired = stage.ordinal() >= InsomniaStage.OVERMUEDET.ordinal();
        if (!AwakeCycle.watcherAllowed(player.getPersistentDataContainer(), overtired, now)) {
            pool.removeIf(w -> w.effect() == Effect.WATCHER);
        }
        // The budget's last effect and a single random number decide the pick; a null result makes
        // tick skip the player.
        return EffectRules.pick(pool, budget.last(id), random.nextDouble());
    }

    /**
     * The per-effect config switch is checked first; effects backed by a service also need that
     * service connected, and nodding off additionally needs microsleep enabled.
     */
    private boolean available(Effect effect) {
        if (!config.hallucinationEffectEnabled(effect.id())) return false;
        return switch (effect) {
            case AFTERIMAGE -> afterimages != null;
            case WATCHER -> watchers != null;
            case NODDING_OFF -> microsleep != null && config.microsleepEnabled();
            default -> true;
        };
    }

    /**
     * True when any other online player stands in the same world within 8 blocks, since
     * distanceSquared is compared against 64.
     */
    private static boolean company(Player player) {
        Location here = player.getLocation();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.getUniqueId().equals(player.getUniqueId()) && other.getWorld() == here.getWorld()
                    && other.getLocation().distanceSquared(here) <= 64.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * DONE means the effect was shown, UNKNOWN that the id matched no effect, REFUSED that it was
     * denied or could not be shown.
     */
    public enum Forced { DONE, UNKNOWN, REFUSED }

    /** Plays the given effect (or the second wind) as a preview, skipping chance and budget. */
    public Forced force(Player player, String id) {
        long now = System.currentTimeMillis();
        // Lowercasing with Locale.ROOT makes the id match regardless of case and server locale.
        String normal = id == null ? "" : id.toLowerCase(Locale.ROOT);
        // Without a fatigue service the preview runs as if the player were EXHAUSTED.
        InsomniaStage stage = fatigue == null ? InsomniaStage.EXHAUSTED : fatigue.stage(player.getUniqueId());
        if (normal.equals(SECOND_WIND)) {
            if (secondWind == null) return Forced.REFUSED;
            secondWind.preview(player, now);
            mark(player, SECOND_WIND, stage, now);
            return Forced.DONE;
        }
        Effect effect = Effect.of(normal).orElse(null);
        if (effect == null) return Forced.UNKNOWN;
        // preview=true keeps the watcher out of the awake-cycle record and stops nodding off from
        // passing true to microsleep.warn.
        if (!apply(player, effect, stage, now, true)) return Forced.REFUSED;
        mark(player, effect.id(), stage, now);
        return Forced.DONE;
    }

    /**
     * Unlike markHallucination this tolerates a missing fatigue service, matching the null check
     * in force.
     */
    private void mark(Player player, String effect, InsomniaStage stage, long now) {
        if (fatigue == null) return;
        UUID id = player.getUniqueId();
        fatigue.markHistory(id, now, marker(effect, stage, fatigue.fatigue(id), fatigue.sleepDebt(id)));
    }

    /**
     * Every id that force accepts: all effect ids followed by the second wind.
     */
    public List<String> effects() {
        List<String> all = new ArrayList<>(Effect.ids());
        all.add(SECOND_WIND);
        return all;
    }

    /** @return false when the effect could not be shown. */
    private boolean apply(Player player, Effect effect, InsomniaStage stage, long now, boolean preview) {
        // A denied hallucination flag refuses every effect. Cases that return in their block
        // report their own result; the rest fall through to true after the switch.
        if (config.denied(InsomniaFlags.Key.HALLUCINATIONS, player)) return false;
        switch (effect) {
            case AFTERIMAGE -> {
                return afterimages != null && afterimages.show(player, now);
            }
            case WATCHER -> {
                if (watchers == null || !watchers.show(player, now, preview)) return false;
                // A successful real watcher is stamped in the player's persistent data, which
                // feeds AwakeCycle.watcherAllowed in choose; previews leave it untouched.
                if (!preview) AwakeCycle.markWatcher(player.getPersistentDataContainer(), now);
            }
            case NODDING_OFF -> {
                // The third argument is true only for a real roll outside SLEEP_DEPRIVATION.
                return microsleep != null
                    && microsleep.warn(player, now, !preview && stage != InsomniaStage.SLEEP_DEPRIVATION);
            }
            case YAWN -> SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                config.cue("yawn"), SoundCategory.PLAYERS,
                SoundCues.DEFAULTS.get("yawn").key());
            case HEAVY_EYELIDS -> {
                return eyelids(player, stage, now);
            }
            case WHISPERS -> whisper(player, now);
            case FOOTSTEPS -> SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                new SoundCues.Cue("minecraft:entity.zombie.step", 0.7f, 0.75f), SoundCategory.HOSTILE, null);
            case CREEPER -> SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                new SoundCues.Cue("minecraft:entity.creeper.primed", 0.9f, 1.0f), SoundCategory.HOSTILE, null);
            case DOOR -> SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                new SoundCues.Cue("minecraft:block.wooden_door.close", 0.7f, 0.8f), SoundCategory.BLOCKS, null);
            // 60 ticks is three seconds of Darkness; the three false flags make it non-ambient,
            // without particles and without an icon.
            case DARKNESS -> player.addPotionEffect(new PotionEffect(
                PotionEffectType.DARKNESS, 60, 0, false, false, false));
            case BLINDNESS -> player.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS, 40, 0, false, false, false));
            case SHADOW -> {
                // Smoke appears at a random spot up to 2.5 blocks away on each horizontal axis and
                // 0.3 to 1.8 blocks above the player's feet.
                Location location = player.getLocation().clone().add(
                    random.nextDouble(-2.5, 2.5), random.nextDouble(0.3, 1.8), random.nextDouble(-2.5, 2.5));
                core.particle(player, Particle.SMOKE, location, 10, null);
            }
            // Sight loss always reports success, even when no other player is online to hide.
            case SIGHT_LOSS -> hideOthersTemporarily(player);
            default -> {
            }
        }
        return true;
    }

    /** Two short Darkness pulses; skipped while Darkness is already active. */
    private boolean eyelids(Player player, InsomniaStage stage, long now) {
        if (player.hasPotionEffect(PotionEffectType.DARKNESS)) return false;
        UUID id = player.getUniqueId();
        long since = activity == null ? now : activity.lastInputAt(id);
        // Overtired stages yawn before the pulses.
        boolean yawnFirst = stage.ordinal() >= InsomniaStage.OVERMUEDET.ordinal();
        if (yawnFirst) {
            SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                config.cue("yawn"), SoundCategory.PLAYERS, SoundCues.DEFAULTS.get("yawn").key());
        }
        eyelidsUntil.put(id, now + 6_000L);
        tasks.later(yawnFirst ? 20L : 1L, () -> pulse(id, since));
        tasks.later(yawnFirst ? 80L : 60L, () -> pulse(id, since));
        return true;
    }

    /**
     * Each pulse rechecks the deadline, input since the start and every blocking condition at run
     * time, because the player may have changed state since scheduling; any failure clears the
     * deadline so the remaining pulse also stops.
     */
    private void pulse(UUID id, long inputBefore) {
        Player player = Bukkit.getPlayer(id);
        Long until = eyelidsUntil.get(id);
        if (player == null || until == null || System.currentTimeMillis() > until) return;
        if (activity != null && activity.lastInputAt(id) != inputBefore) {
            // Input since the start cancels the remaining pulses.
            eyelidsUntil.remove(id);
            return;
        }
        long now = System.currentTimeMillis();
        if (player.isDead() || budget.busyNow(id, now) || (activity != null && activity.inCombat(id, now))
                || (sleep != null && sleep.isSleeping(id)) || away.test(id)
                || config.denied(InsomniaFlags.Key.HALLUCINATIONS, player)) {
            eyelidsUntil.remove(id);
            return;
        }
        // A 30-tick, amplifier-0 Darkness, exactly the shape input later recognises and removes.
        player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, EYELID_TICKS, 0, false, false, false));
    }

    /** Plays a whisper to the player's left or right, about 6–10 blocks away. */
    private void whisper(Player player, long now) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().setY(0);
        // Looking straight up or down leaves almost no horizontal component, so +Z is used to keep
        // normalize from dividing by zero.
        if (look.lengthSquared() < 1.0e-6) look = new Vector(0, 0, 1);
        look.normalize();
        Vector side = new Vector(-look.getZ(), 0.0, look.getX())
            .multiply(random.nextBoolean() ? 1 : -1);
        double distance = 6.0 + random.nextDouble() * 4.0;
        Location spot = eye.clone().add(side.multiply(distance))
            .add(look.multiply(random.nextDouble(-2.0, 1.0)))
            .add(0.0, random.nextDouble(-0.5, 1.0), 0.0);
        // Volume falls between 0.25 and 0.40, and the pitch below between 0.55 and 0.85.
        float volume = (float) (0.25 + random.nextDouble() * 0.15);
        // One of the configured whisper sounds; the same one never twice running.
        List<String> pool = config.whisperSounds();
        // Without a configured list the built-in whispers are used; passing the last key lets pick
        // avoid a repeat, and a null key leaves both maps unchanged.
        String key = SoundCues.pick(pool == null ? SoundCues.WHISPERS : pool,
            lastWhisper.get(player.getUniqueId()), random.nextDouble());
        if (key == null) return;
        SoundCues.Cue cue = new SoundCues.Cue(key, volume,
            (float) (0.55 + random.nextDouble() * 0.3));
        SoundCues.play(config.volumeFor(player), player, spot, cue,
            SoundCues.WHISPER_CATEGORY, SoundCues.WHISPERS.get(0));
        lastWhisper.put(player.getUniqueId(), key);
        // The whisper expires 6000 ms after now and replaces any earlier one for this player.
        whispers.put(player.getUniqueId(), new Whisper(spot.getWorld().getUID(),
            spot.getX(), spot.getY(), spot.getZ(), now + 6_000L, key));
    }

    /** Handles player input: cancels eyelid pulses and stops a whisper the player turns towards. */
    public void input(Player player) {
        UUID id = player.getUniqueId();
        if (!eyelidsUntil.isEmpty() && eyelidsUntil.remove(id) != null) {
            PotionEffect darkness = player.getPotionEffect(PotionEffectType.DARKNESS);
            if (darkness != null && darkness.getDuration() <= EYELID_TICKS && darkness.getAmplifier() == 0) {
                player.removePotionEffect(PotionEffectType.DARKNESS);
            }
        }
        if (!whispers.isEmpty()) {
            Whisper w = whispers.get(id);
            if (w != null) {
                Location eye = player.getEyeLocation();
                Vector look = eye.getDirection();
                // Checking the world first avoids comparing positions across worlds.
                if (eye.getWorld() == null || !eye.getWorld().getUID().equals(w.world())) {
                    whispers.remove(id); // the player is no longer in the whisper's world
                } else if (AfterimageSpots.angle3d(look.getX(), 0.0, look.getZ(),
                        w.x() - eye.getX(), 0.0, w.z() - eye.getZ()) < 30.0) {
                    try {
                        player.stopSound(w.key(), SoundCues.WHISPER_CATEGORY);
                    } catch (RuntimeException ignored) {
                        // Ignored: the sound simply plays out.
                    }
                    whispers.remove(id);
                }
            }
        }
        // Afterimages get to react on every input as well.
        if (afterimages != null) afterimages.check(player);
    }

    /**
     * Hides every other online player through VisibilityLocks and schedules this batch's release
     * after the configured number of ticks.
     */
    private void hideOthersTemporarily(Player viewer) {
        Set<UUID> hidden = new HashSet<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(viewer.getUniqueId())) continue;
            visibility.hide(viewer, other);
            hidden.add(other.getUniqueId());
        }
        hiddenPlayers.computeIfAbsent(viewer.getUniqueId(), ignored -> new ArrayList<>()).add(hidden);
        tasks.later(config.sightLossTicks(), () -> release(viewer.getUniqueId(), hidden));
    }

    void release(UUID viewerId, Set<UUID> hidden) {
        List<Set<UUID>> running = hiddenPlayers.get(viewerId);
        // The identity match releases only this batch; if restoreVisibility already removed it,
        // nothing is shown a second time.
        if (running == null || !running.removeIf(entry -> entry == hidden)) return;
        // An emptied list is removed so the map keeps no empty entries.
        if (running.isEmpty()) hiddenPlayers.remove(viewerId);
        show(viewerId, hidden);
    }

    /**
     * Full per-player reset: clears the check schedule, whisper history and visuals, ends
     * afterimage and watcher windows, and shows every batch still hidden, so later scheduled
     * releases find nothing to do.
     */
    public void restoreVisibility(UUID viewerId) {
        nextCheck.remove(viewerId);
        eyelidsUntil.remove(viewerId);
        whispers.remove(viewerId);
        lastWhisper.remove(viewerId);
        if (afterimages != null) afterimages.end(viewerId);
        if (watchers != null) watchers.end(viewerId, false);
        List<Set<UUID>> running = hiddenPlayers.remove(viewerId);
        if (running == null) return;
        for (Set<UUID> hidden : running) show(viewerId, hidden);
    }

    /**
     * Ends the hallucination-owned <em>visuals</em> (eyelids, the active whisper, the afterimage and
     * watcher windows) without touching player visibility or the check schedule.
     */
    public void endVisuals(UUID viewerId) {
        eyelidsUntil.remove(viewerId);
        whispers.remove(viewerId);
        if (afterimages != null) afterimages.end(viewerId);
        if (watchers != null) watchers.end(viewerId, false);
    }

    /** Resolves each UUID on its own so players who logged out are skipped, not fatal. */
    private void show(UUID viewerId, Set<UUID> hidden) {
        Player viewer = Bukkit.getPlayer(viewerId);
        if (viewer == null) return;
        for (UUID otherId : hidden) {
            Player other = Bukkit.getPlayer(otherId);
            if (other != null) visibility.show(viewer, other);
        }
    }

    /**
     * The task group is closed before anything is restored; the keys are copied into an array
     * because restoreVisibility removes entries from hiddenPlayers while the loop runs.
     */
    public void shutdown() {
        tasks.close();
        for (UUID viewer : hiddenPlayers.keySet().toArray(UUID[]::new)) restoreVisibility(viewer);
        if (afterimages != null) afterimages.shutdown();
        if (watchers != null) watchers.shutdown();
        hiddenPlayers.clear();
        nextCheck.clear();
        eyelidsUntil.clear();
        whispers.clear();
        budget.clear();
    }

}
