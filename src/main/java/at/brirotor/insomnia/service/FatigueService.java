/*
 * Keeps each online player's fatigue and sleep-debt state in memory: it is loaded through
 * PersistenceService on join, either at once or by an async callback, and saved and released on
 * unload. A throttled tick walks online players, samples history at most once a minute, and adds
 * fatigue and debt for the wall-clock time that has passed, scaled by the activity multiplier.
 * Sleeping and paused players get nothing. Stage changes from ticking or the setters fire
 * InsomniaStageChangeEvent. SleepService and CoreBridge are bound after construction and
 * null-checked everywhere, so every method also works before binding.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.api.InsomniaApi;
import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;
import at.brirotor.insomnia.event.InsomniaStageChangeEvent;
import at.brirotor.insomnia.model.PlayerFatigueState;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class FatigueService implements InsomniaApi {
    private final InsomniaConfig config;
    private final PersistenceService persistence;
    private final ActivityService activity;
    /**
     * An entry here means the player is loaded; require, ready and the API getters all key off its
     * presence.
     */
    private final Map<UUID, PlayerFatigueState> states = new HashMap<>();
    private final PlayerInsightHistory history = new PlayerInsightHistory();
    /**
     * Holds each player's next history sample time; a missing entry reads as 0, so a player's
     * first tick samples at once.
     */
    private final Map<UUID, Long> nextHistorySample = new HashMap<>();
    private SleepService sleepService;
    private long nextTickAt;
    private CoreBridge core;

    public FatigueService(InsomniaConfig config, PersistenceService persistence, ActivityService activity) {
        this.config = config;
        this.persistence = persistence;
        this.activity = activity;
    }

    public void bindHistory(CoreBridge core) { this.core = core; }

    public void saveHistory(Player player) {
        // An empty history is never written, so a player with no entries leaves any stored NBT
        // untouched.
        if (core != null && !history.recent(player.getUniqueId()).isEmpty()) {
            core.setNbt(player, "insomnia_history", history.encode(player.getUniqueId()));
        }
    }

    /**
     * Call this after the change: before and debtBefore come from the caller, while the new values
     * are read from live state. markHistory records nothing if the target's state is not loaded.
     */
    public void audit(CommandSender actor, Player target, double before, double debtBefore) {
        long now = System.currentTimeMillis();
        UUID id = target.getUniqueId();
        String change = actor.getName() + " -> " + target.getName() + " (" + id + ") fatigue "
                + before + " -> " + fatigue(id) + ", debt " + debtBefore + " -> " + sleepDebt(id);
        markHistory(id, now, "admin:" + change);
        if (core != null) core.mid("Adjustment " + Instant.ofEpochMilli(now) + " " + change);
        saveHistory(target);
    }

    public void bindSleepService(SleepService sleepService) { this.sleepService = sleepService; }

    public void load(Player player, long now) {
        UUID uuid = player.getUniqueId();
        if (core != null) history.restore(uuid, core.getNbt(player, "insomnia_history"));
        if (persistence.synchronous()) { install(persistence.load(uuid, now)); return; }
        persistence.loadAsync(uuid, loaded -> {
            Player current = Bukkit.getPlayer(uuid);
            // A different Player object means the player left or rejoined, so this result is
            // dropped. It is released only when nobody with this UUID is online, because a rejoin
            // has started its own load.
            if (current != player) { if (current == null) persistence.release(uuid); return; }
            // A state installed in the meantime wins over this one.
            if (states.containsKey(uuid)) return;
            install(loaded);
            // Only tell the player when loading took noticeably long
            if (System.currentTimeMillis() - now >= 2000L) player.sendMessage(config.message(player, "resumed"));
        });
    }

    /**
     * Derives the stage from fatigue and clears the dirty flag, so a freshly loaded state does not
     * count as a change. It replaces any existing entry.
     */
    private PlayerFatigueState install(PlayerFatigueState state) {
        InsomniaStage computed = InsomniaStage.fromFatigue(state.fatigue(), config.stageThresholds());
        state.insomniaStage(computed); state.clearDirty(); states.put(state.playerUuid(), state); return state;
    }

    /**
     * Loads on demand only in synchronous mode. It throws for offline players and for players
     * whose async load has not finished.
     */
    public PlayerFatigueState require(UUID uuid) {
        PlayerFatigueState state = states.get(uuid); if (state != null) return state;
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) throw new IllegalStateException("Player is not loaded: " + uuid);
        if (!persistence.synchronous()) throw new IllegalStateException("Player data is still loading: " + uuid);
        return install(persistence.load(uuid, System.currentTimeMillis()));
    }

    public void cancelRecoveryWake(UUID id) { if (sleepService != null) sleepService.cancelRecoveryWake(id); }
    public long remainingRecoverySeconds(UUID id) {
        return sleepService == null ? 0 : sleepService.remainingRecoverySeconds(id, System.currentTimeMillis()); }
    public void wakeWhenRested(Player player) { if (sleepService != null) sleepService.wakeWhenRested(player); }
    /**
     * Falls back to plain current fatigue when no SleepService is bound.
     */
    public double admissionFatigue(UUID uuid) {
        double current = fatigue(uuid);
        return sleepService == null ? current : sleepService.admissionFatigue(uuid, current);
    }
    /**
     * Synchronous mode reports ready before any state exists, because require can then load on
     * demand.
     */
    public boolean ready(UUID uuid) { return states.containsKey(uuid) || persistence.synchronous(); }

    public Optional<PlayerFatigueState> state(UUID uuid) { return Optional.ofNullable(states.get(uuid)); }
    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<PlayerFatigueState> states() { return states.values(); }

    /**
     * A failed history save is logged and does not stop the rest of the unload. cancelLoad runs
     * before the state is removed and saved, so a pending async load is stopped first.
     */
    public void unload(Player player) {
        try { saveHistory(player); } catch (RuntimeException failure) {
            if (core != null) core.high("Could not save history for " + player.getUniqueId() + ": " + failure.getMessage());
        }
        persistence.cancelLoad(player.getUniqueId());
        PlayerFatigueState state = states.remove(player.getUniqueId());
        if (state != null) persistence.saveAndRelease(state);
        history.forget(player.getUniqueId()); nextHistorySample.remove(player.getUniqueId());
    }

    public void tick(long now) {
        if (now < nextTickAt) return;
        // 50 ms per server tick, at least one second between updates
        nextTickAt = now + Math.max(1000L, config.fatigueUpdateIntervalTicks() * 50L);
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerFatigueState state = states.get(player.getUniqueId());
            // In async mode, players whose load is still pending are skipped until a later tick.
            if (state == null) { if (!persistence.synchronous()) continue;
                state = install(persistence.load(player.getUniqueId(), now)); }
            if (now >= nextHistorySample.getOrDefault(player.getUniqueId(), 0L)) {
                history.sample(player.getUniqueId(), now, state.fatigue(), state.sleepDebt());
                nextHistorySample.put(player.getUniqueId(), now + 60_000L);
            }
            // Elapsed time is clamped at zero if the clock went back. lastUpdate is advanced
            // before the skip checks, so time spent asleep or paused is never charged later.
            long elapsed = Math.max(0L, now - state.lastUpdateEpochMillis());
            state.lastUpdateEpochMillis(now);
            if (sleepService != null && sleepService.isSleeping(player.getUniqueId())) continue;
            if (pausedReason(player, now) != null || elapsed == 0L || !config.fatigueEnabled()
                    || config.denied(InsomniaFlags.Key.FATIGUE, player)) continue;
            // For example, 5000 ms is about 0.0833 minutes; at 0.6 fatigue per minute and
            // multiplier 2, that adds 0.1 fatigue.
            double minutes = elapsed / 60_000D;
            double activityMultiplier = activity.multiplier(player.getUniqueId(), now);
            InsomniaStage before = state.insomniaStage();
            state.addFatigue(config.baseFatiguePerMinute() * minutes * activityMultiplier);
            state.addSleepDebt(config.debtPerMinute() * minutes * activityMultiplier);
            InsomniaStage after = state.recomputeStage(config.stageThresholds());
            if (before != after) Bukkit.getPluginManager().callEvent(new InsomniaStageChangeEvent(player, before, after));
        }
    }

    public List<PlayerInsightHistory.Entry> recentHistory(UUID uuid) { return history.recent(uuid); }
    /**
     * Does nothing when the player's state is not loaded.
     */
    public void markHistory(UUID uuid, long now, String marker) {
        PlayerFatigueState state = states.get(uuid);
        if (state != null) history.mark(uuid, now, state.fatigue(), state.sleepDebt(), marker);
    }

    public String pausedReason(Player player) { return pausedReason(player, System.currentTimeMillis()); }
    /**
     * The first matching check decides the reason; null means accrual is not paused.
     */
    public String pausedReason(Player player, long now) {
        if (player.getGameMode() == GameMode.CREATIVE && config.excludeCreative()) return "creative";
        if (player.getGameMode() == GameMode.SPECTATOR && config.excludeSpectator()) return "spectator";
        if (config.localAfkPauseEnabled() && activity.locallyAfk(player.getUniqueId(), now,
                config.localAfkThresholdMillis())) return "local_afk";
        return null;
    }

    public void setFatigue(UUID uuid, double amount) {
        PlayerFatigueState state = require(uuid);
        InsomniaStage before = state.insomniaStage();
        state.fatigue(amount);
        // The event fires only when the stage actually changes and the player is online.
        InsomniaStage after = state.recomputeStage(config.stageThresholds());
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && before != after)
            Bukkit.getPluginManager().callEvent(new InsomniaStageChangeEvent(player, before, after));
    }

    /**
     * Changing debt does not recompute the stage or fire an event.
     */
    public void setDebt(UUID uuid, double amount) { require(uuid).sleepDebt(amount); }

    public InsomniaStage refreshStage(UUID uuid) {
        PlayerFatigueState state = require(uuid);
        InsomniaStage before = state.insomniaStage();
        InsomniaStage after = state.recomputeStage(config.stageThresholds());
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && before != after)
            Bukkit.getPluginManager().callEvent(new InsomniaStageChangeEvent(player, before, after));
        return after;
    }

    /**
     * Unloaded players read as 0 or RESTED; these getters never trigger a load.
     */
    @Override public double fatigue(UUID player) { return state(player).map(PlayerFatigueState::fatigue).orElse(0D); }
    @Override public double sleepDebt(UUID player) { return state(player).map(PlayerFatigueState::sleepDebt).orElse(0D); }
    @Override public InsomniaStage stage(UUID player) { return state(player).map(PlayerFatigueState::insomniaStage).orElse(InsomniaStage.RESTED); }
    @Override public boolean isSleeping(UUID player) { return sleepService != null && sleepService.isSleeping(player); }
    /**
     * Negative amounts are clamped to zero, so with raw fatigue 10, addFatigue(-5) leaves 10. Both
     * methods go through setFatigue, so stage events still fire.
     */
    @Override public void addFatigue(UUID player, double amount) { setFatigue(player, require(player).rawFatigue() + Math.max(0D, amount)); }
    @Override public void reduceFatigue(UUID player, double amount) { setFatigue(player, require(player).rawFatigue() - Math.max(0D, amount)); }
}
