/*
 * Tracks one sleep session per player in a map, with a separate set marking which of those
 * sessions are dream naps rather than bed sleeps. start or startDream opens a session, moves the
 * player's fatigue state to FALLING_ASLEEP and fires a stage-change event. tick, called with the
 * current time, applies fatigue and debt recovery scaled by the session's quality multiplier,
 * advances stages from elapsed time through stageAt, and runs the RESTED completion work once per
 * session. stop removes the session from both collections, returns the state to AWAKE and can save
 * it. counts stays null until counts(...) supplies it, and tallies are skipped until then.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.api.SleepStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.event.PlayerSleepStageChangeEvent;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.model.SleepSession;
import at.brirotor.insomnia.ui.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Owns the bed and dream sleep sessions and wake cleanup. */
public final class SleepService {
    private final InsomniaConfig config;
    private final FatigueService fatigue;
    private final PersistenceService persistence;
    private final SleepQualityService quality;
    private final RestedBonusService rested;
    private final StimulantService stimulants;
    private final InsomniaMobService mobs;
    /**
     * Keyed by player UUID and holds both bed and dream sessions, so isSleeping is true for either
     * kind while bedSession filters dreams out.
     */
    private final Map<UUID, SleepSession> sessions = new HashMap<>();
    /**
     * Marks which keys of sessions are dream naps; stop removes from both collections together,
     * and tick skips quality rechecks and bed completion rewards for these players.
     */
    private final Set<UUID> dreamSessions = new HashSet<>();
    /**
     * Optional tally sink set after construction through counts(...); every use is null-checked,
     * so it may stay unset.
     */
    private SleepCounts counts;

    public SleepService(InsomniaConfig config, FatigueService fatigue, PersistenceService persistence,
                        SleepQualityService quality, RestedBonusService rested,
                        StimulantService stimulants, InsomniaMobService mobs) {
        this.config = config;
        this.fatigue = fatigue;
        this.persistence = persistence;
        this.quality = quality;
        this.rested = rested;
        this.stimulants = stimulants;
        this.mobs = mobs;
    }

    public void counts(SleepCounts counts) { this.counts = counts; }
    /**
     * Players who want to be woken when their bed session completes; tick consumes the entry on
     * RESTED, and stop clears it so it never carries into a later session.
     */
    private final Set<UUID> wakeOnRecovery = new HashSet<>();

    /** Drops a pending wake-on-recovery request. */
    public void cancelRecoveryWake(UUID id) { wakeOnRecovery.remove(id); }
    public boolean wakingOnRecovery(UUID id) { return wakeOnRecovery.contains(id); }

    /**
     * Counts toward startedAt plus all three configured stage spans, so a resumed session keeps
     * its original deadline; returns 0 without a session and never goes negative.
     */
    public long remainingRecoverySeconds(UUID id, long now) {
        SleepSession session = sessions.get(id);
        if (session == null) return 0L;
        long total = config.fallingAsleepMillis() + config.lightSleepMillis() + config.deepSleepMillis();
        // Adding 999 before integer division rounds partial seconds up: with spans totalling 60000
        // ms and a start at 0, now 59001 gives 1998 / 1000 = 1 and now 60000 gives 999 / 1000 = 0.
        return Math.max(0L, (session.startedAt() + total - now + 999L) / 1000L);
    }

    /** Wakes a rested bed sleeper at once; an unfinished sleeper is woken
     *  the moment RESTED is reached. */
    public void wakeWhenRested(Player player) {
        SleepSession session = sessions.get(player.getUniqueId());
        if (session == null || !player.isSleeping()) return;
        // completed is set only by tick on reaching RESTED; until then the request is queued and
        // tick performs the wakeup.
        if (session.completed()) player.wakeup(false);
        else wakeOnRecovery.add(player.getUniqueId());
    }

    /** The bed session of this player; null for dream sessions. */
    public SleepSession bedSession(UUID id) {
        // Returns null both for dream naps and when there is no session at all.
        return dreamSessions.contains(id) ? null : sessions.get(id);
    }

    /**
     * Restores a previously stored bed session while the player still sleeps,
     * keeping its recovery timing instead of starting a fresh session.
     */
    public void resumeBed(Player player, SleepSession previous, boolean wakeFully) {
        // Any failed guard discards the stored session; with sleep disabled it is not resumed.
        if (previous == null || !player.isSleeping() || !config.sleepEnabled()) return;
        // The stored startedAt, stage and lastRecoveryAt are kept, so stageAt continues from the
        // original start and the next tick credits recovery for all time since lastRecoveryAt.
        sessions.put(player.getUniqueId(), previous);
        // Unlike start, no stage-change event or message is sent here.
        fatigue.require(player.getUniqueId()).sleepStage(previous.stage());
        if (wakeFully) wakeOnRecovery.add(player.getUniqueId());
    }
    public boolean isSleeping(UUID player) { return sessions.containsKey(player); }

    /** Bedroom comfort at the given location. */
    public BedroomComfort.Result comfortAt(Location location) {
        return quality.comfort(location);
    }

    /** Localized comfort line listing found and missing furnishings. */
    public String cozyLine(CommandSender viewer, String key,
                           BedroomComfort.Result comfort) {
        Messages texts = config.messages();
        // Turns a category set into a comma-joined list; an empty set becomes "-" or the localized
        // cozy.none text, and without a Messages bundle raw enum names are used.
        Function<Set<BedroomComfort.Category>, String> names = set ->
                set.isEmpty()
                        ? (texts == null ? "-" : texts.text(viewer, "cozy.none"))
                        : set.stream().map(c -> texts == null ? c.name()
                        : texts.text(viewer, "cozy." + c.name().toLowerCase(Locale.ROOT)))
                        .collect(java.util.stream.Collectors.joining(", "));
        // bonus is the multiplier's excess over 1 as a rounded percentage, e.g. a multiplier of
        // 1.15 gives 15.
        return config.message(viewer, key,
                "count", comfort.count(),
                "max", BedroomComfort.Category.values().length,
                "found", names.apply(comfort.found()),
                "missing", names.apply(comfort.missing()),
                "bonus", Math.round((comfort.multiplier(config.cozyPerFurnishing()) - 1.0) * 100.0));
    }

    /** Current bed quality for the player; not stored in any session. */
    public double qualityAt(Player player) { return quality.calculate(player); }

    /** Starts a dream nap with the given bed quality; fails if the player is
     *  not ready or already has a session. */
    public boolean startDream(Player player, long now, double bedQuality) {
        // Any existing session, bed or dream, blocks a new one; this path does not check
        // sleepEnabled and records no start values, so admissionFatigue returns the current value
        // for dream naps.
        if (!fatigue.ready(player.getUniqueId()) || sessions.containsKey(player.getUniqueId())) return false;
        PlayerFatigueState state = fatigue.require(player.getUniqueId());
        // The supplied quality stays fixed for the whole nap, because tick rechecks quality only
        // for bed sessions.
        sessions.put(player.getUniqueId(), new SleepSession(player.getUniqueId(), now, bedQuality));
        dreamSessions.add(player.getUniqueId());
        fatigue.markHistory(player.getUniqueId(), now, "dream_sleep_started");
        SleepStage previous = state.sleepStage();
        state.sleepStage(SleepStage.FALLING_ASLEEP);
        state.lastUpdateEpochMillis(now);
        mobs.clearOwner(player.getUniqueId());
        // previous is read before the state is overwritten, so listeners see the real transition.
        Bukkit.getPluginManager().callEvent(new PlayerSleepStageChangeEvent(player, previous, SleepStage.FALLING_ASLEEP));
        if (counts != null) counts.dream(player.getUniqueId(), player.getName());
        return true;
    }

    /** Starts a bed sleep session and tells the player the expected recovery time. */
    public void start(Player player, long now) {
        // Returns silently, with no message, when sleep is disabled or the fatigue state is not
        // ready.
        if (!config.sleepEnabled() || !fatigue.ready(player.getUniqueId())) return;
        PlayerFatigueState state = fatigue.require(player.getUniqueId());
        // An existing session is kept, so re-entering the bed does not restart
        // recovery or repeat the messages.
        if (sessions.containsKey(player.getUniqueId())) return;
        // Quality is measured on entry; tick re-measures it every qualityRecheckMillis for bed
        // sessions.
        SleepSession session = new SleepSession(player.getUniqueId(), now, quality.calculate(player));
        // Remember the pre-sleep levels for the wake summary.
        session.startValues(state.fatigue(), state.sleepDebt());
        sessions.put(player.getUniqueId(), session);
        fatigue.markHistory(player.getUniqueId(), now, "sleep_started");
        SleepStage previous = state.sleepStage();
        state.sleepStage(SleepStage.FALLING_ASLEEP);
        state.lastUpdateEpochMillis(now);
        mobs.clearOwner(player.getUniqueId());
        Bukkit.getPluginManager().callEvent(new PlayerSleepStageChangeEvent(player, previous, SleepStage.FALLING_ASLEEP));
        // Computed right after the put with the same now, so it is the full configured span
        // rounded up to whole seconds.
        long seconds = remainingRecoverySeconds(player.getUniqueId(), now);
        // The bonus message is sent only when rested bonuses are enabled and the REST_BONUS flag
        // does not deny this player; otherwise the plain rest message is used.
        if (config.restedEnabled() && !config.denied(InsomniaFlags.Key.REST_BONUS, player))
            player.sendMessage(config.message(player, "bed_bonus",
                    "seconds", seconds, "quality", String.format(Locale.ROOT, "%.2f", session.qualityMultiplier()),
                    "minutes", config.restedDurationMillis() / 60000L,
                    "xp", config.restedXpMultiplier()));
        else player.sendMessage(config.message(player, "bed_rest", "seconds", seconds));
    }

    /** Ends the player's session and returns them to AWAKE. */
    public void stop(Player player, boolean flush) {
        wakeOnRecovery.remove(player.getUniqueId());
        SleepSession session = sessions.remove(player.getUniqueId());
        boolean dream = dreamSessions.remove(player.getUniqueId());
        // Without a loaded state the session is simply dropped: no summary, no AWAKE event and no
        // save.
        PlayerFatigueState state = fatigue.state(player.getUniqueId()).orElse(null);
        if (state == null) return;
        // Dream naps get a final recovery credit for time since the last tick; e.g. 0.5 per
        // second, quality 1.2 and 3000 ms elapsed reduce fatigue by 0.5 × 3 × 1.2 = 1.8.
        if (session != null && dream) {
            long now = System.currentTimeMillis();
            long elapsed = Math.max(0L, now - session.lastRecoveryAt());
            if (elapsed > 0L) {
                double seconds = elapsed / 1000.0d;
                state.reduceFatigue(config.sleepRecoveryPerSecond() * seconds * session.qualityMultiplier());
                state.reduceSleepDebt(config.debtRecoveryPerSecond() * seconds * session.qualityMultiplier());
                state.lastUpdateEpochMillis(now);
                fatigue.refreshStage(player.getUniqueId());
            }
        }
        // Summarize only an early wake from a bed session — a completed
        // night already reported itself, disabled config opts out entirely.
        if (session != null && !dream && !session.completed() && player.isOnline()
                && config.wakeSummary()) {
            // Duration is measured from startedAt, so a resumed session reports time since its
            // original start; WakeSummary.of may return null, which skips the message.
            WakeSummary summary = WakeSummary.of(session.fatigueAtStart(), state.fatigue(),
                    session.debtAtStart(), state.sleepDebt(),
                    System.currentTimeMillis() - session.startedAt());
            if (summary != null) player.sendMessage(config.message(player, "sleep_summary",
                    "seconds", summary.seconds(),
                    "fatigue_before", summary.fatigueBefore(), "fatigue_after", summary.fatigueAfter(),
                    "debt_before", summary.debtBefore(), "debt_after", summary.debtAfter()));
        }
        SleepStage previous = state.sleepStage();
        state.sleepStage(SleepStage.AWAKE);
        state.lastUpdateEpochMillis(System.currentTimeMillis());
        // The event fires only when a session existed and the stage was not already AWAKE, so
        // repeated stop calls do not repeat it.
        if (session != null && previous != SleepStage.AWAKE)
            Bukkit.getPluginManager().callEvent(new PlayerSleepStageChangeEvent(player, previous, SleepStage.AWAKE));
        // tick and shutdown pass false, so only callers asking for flush save here.
        if (flush) persistence.save(state, true);
    }

    /** Runs recovery and stage clocks for all sessions. */
    public void tick(long now) {
        // Iterates over a snapshot because stop, called inside the loop, removes entries from
        // sessions.
        for (SleepSession session : sessions.values().toArray(SleepSession[]::new)) {
            Player player = Bukkit.getPlayer(session.playerUuid());
            boolean bedSession = !dreamSessions.contains(session.playerUuid());
            // Missing or offline players end every session; bed sessions also end once the player
            // is out of bed or sleep is disabled, while dream naps need only an online player.
            if (player == null || !player.isOnline() || (bedSession && !(player.isSleeping() && config.sleepEnabled()))) {
                // Without a Player object stop cannot run, so only the session's entries are removed.
                if (player != null) stop(player, false);
                else { sessions.remove(session.playerUuid()); dreamSessions.remove(session.playerUuid()); wakeOnRecovery.remove(session.playerUuid()); }
                continue;
            }
            PlayerFatigueState state = fatigue.require(player.getUniqueId());
            if (!dreamSessions.contains(session.playerUuid())
                    && now - session.lastQualityCheckAt() >= config.qualityRecheckMillis()) {
                session.qualityMultiplier(quality.calculate(player));
                session.lastQualityCheckAt(now);
            }
            // Recovery is incremental: each tick credits the time since lastRecoveryAt and then
            // moves it to now, so no span is counted twice.
            long elapsedRecovery = Math.max(0L, now - session.lastRecoveryAt());
            if (elapsedRecovery > 0L) {
                double seconds = elapsedRecovery / 1000.0d;
                state.reduceFatigue(config.sleepRecoveryPerSecond() * seconds * session.qualityMultiplier());
                state.reduceSleepDebt(config.debtRecoveryPerSecond() * seconds * session.qualityMultiplier());
                state.lastUpdateEpochMillis(now); session.lastRecoveryAt(now);
                fatigue.refreshStage(player.getUniqueId());
            }
            // The stage comes from total time since start, independent of how much fatigue has
            // been recovered.
            SleepStage next = stageAt(now - session.startedAt());
            if (next != session.stage()) {
                SleepStage previous = session.stage(); session.stage(next); state.sleepStage(next);
                Bukkit.getPluginManager().callEvent(new PlayerSleepStageChangeEvent(player, previous, next));
                // The deep-sleep message goes out only on the transition into DEEP_SLEEP, not on
                // every tick spent there.
                if (next == SleepStage.DEEP_SLEEP) player.sendMessage(config.message(player, "sleep_deep"));
            }
            // The completed flag makes this block run once, although stageAt keeps returning
            // RESTED on later ticks.
            if (next == SleepStage.RESTED && !session.completed()) {
                session.completed(true);
                boolean dream = dreamSessions.contains(player.getUniqueId());
                // Only bed sessions zero fatigue and debt, reset stimulants, grant the rested
                // bonus and count a night; a completed dream nap only records history and saves.
                if (!dream) {
                    state.fatigue(0.0d);
                    state.sleepDebt(0.0d); state.lastSleepEpochMillis(now); state.awakeSinceEpochMillis(now);
                    AwakeCycle.clearSecondWindDue(player.getPersistentDataContainer());
                    stimulants.resetAfterDeepSleep(state); fatigue.refreshStage(player.getUniqueId());
                    rested.grant(player, now);
                    if (counts != null) counts.night(player.getUniqueId(), player.getName());
                }
                fatigue.markHistory(player.getUniqueId(), now, "sleep_completed");
                persistence.save(state, true);
                if (!dream) player.sendMessage(config.message(player, "sleep_rested"));
                // remove reports whether a wake was queued, and the wakeup happens only if the
                // player is still in bed.
                if (wakeOnRecovery.remove(player.getUniqueId()) && player.isSleeping()) player.wakeup(false);
            }
        }
    }

    /** Immediately restores the player as if a full night had been slept. */
    public void forceRest(Player player, long now) {
        // Applies the same resets as a completed bed night but touches no session, history entry
        // or tally; require needs a ready fatigue state.
        PlayerFatigueState state = fatigue.require(player.getUniqueId());
        state.fatigue(0.0d);
        state.sleepDebt(0.0d);
        state.lastSleepEpochMillis(now);
        state.awakeSinceEpochMillis(now);
        state.lastUpdateEpochMillis(now);
        AwakeCycle.clearSecondWindDue(player.getPersistentDataContainer());
        stimulants.resetAfterDeepSleep(state);
        fatigue.refreshStage(player.getUniqueId());
        rested.grant(player, now);
        persistence.save(state, true);
    }

    /** Fatigue captured when the bed session started, or the current value
     *  when there is no bed session. */
    public double admissionFatigue(UUID player, double current) {
        SleepSession session = sessions.get(player);
        // Dream naps and missing sessions both yield the passed current value.
        return session == null || dreamSessions.contains(player) ? current : session.fatigueAtStart();
    }

    /** Whether this player is inside a dream nap. */
    public boolean isDreamSleeping(UUID player) { return dreamSessions.contains(player); }

    /** Stage durations come from config. */
    private SleepStage stageAt(long elapsed) {
        // Thresholds are cumulative: with spans of 10000, 20000 and 30000 ms, an elapsed 25000 is
        // LIGHT_SLEEP (below 30000), 45000 is DEEP_SLEEP and 60000 is RESTED.
        long falling = config.fallingAsleepMillis(); long light = config.lightSleepMillis(); long deep = config.deepSleepMillis();
        if (elapsed < falling) return SleepStage.FALLING_ASLEEP;
        if (elapsed < falling + light) return SleepStage.LIGHT_SLEEP;
        if (elapsed < falling + light + deep) return SleepStage.DEEP_SLEEP;
        return SleepStage.RESTED;
    }

    public void shutdown() {
        // Stops each session whose player can be looked up, with flush false, so nothing is saved
        // here; the clears then drop sessions whose player was not found.
        for (UUID uuid : sessions.keySet().toArray(UUID[]::new)) { Player player = Bukkit.getPlayer(uuid); if (player != null) stop(player, false); }
        sessions.clear(); dreamSessions.clear();
    }
}
