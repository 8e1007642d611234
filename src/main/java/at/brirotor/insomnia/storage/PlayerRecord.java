/*
 * Converts a player's fatigue state to and from a flat record of its persisted fields, so storage
 * only deals with plain values. of copies values out of a live PlayerFatigueState. toState
 * rebuilds a state from a loaded record. fresh builds a zeroed state for a player who has no
 * record yet.
 */
package at.brirotor.insomnia.storage;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.api.SleepStage;
import at.brirotor.insomnia.model.PlayerFatigueState;

import java.util.UUID;

/**
 * 玩家一条疲劳记录——uuid + {@link PlayerFatigueState} 各持久化字段的面值镜像。
 *
 * <p>只做边界转换：{@link #of} 从运行期状态取值，{@link #toState} 还原为运行期状态，
 * {@link #fresh} 给新玩家一个从零起步的干净状态。
 */
public record PlayerRecord(
        UUID uuid,
        double fatigue,
        double sleepDebt,
        double stimulantSuppression,
        double stimulantCrashPending,
        int stimulantUses,
        long stimulantUntil,
        long awakeSince,
        long lastSleep,
        long lastMicrosleep,
        long restedUntil
) {

    /** entity-state → 面值记录。 */
    public static PlayerRecord of(PlayerFatigueState state) {
        // Copies the raw fatigue value rather than any derived one, so toState can write it
        // straight back through the fatigue setter.
        return new PlayerRecord(
                state.playerUuid(),
                state.rawFatigue(),
                state.sleepDebt(),
                state.stimulantSuppression(),
                state.stimulantCrashPending(),
                state.stimulantUses(),
                state.stimulantUntilEpochMillis(),
                state.awakeSinceEpochMillis(),
                state.lastSleepEpochMillis(),
                state.lastMicrosleepEpochMillis(),
                state.restedUntilEpochMillis()
        );
    }

    /** 缺省记录 → entity-state（返回干净态）。 */
    public static PlayerFatigueState fresh(UUID uuid, long nowEpochMillis) {
        PlayerFatigueState state = new PlayerFatigueState(uuid, nowEpochMillis);
        // Cleared even though nothing was set, so a brand-new player's default state starts with
        // no dirty flag.
        state.clearDirty();
        return state;
    }

    public PlayerFatigueState toState(long nowEpochMillis) {
        PlayerFatigueState state = new PlayerFatigueState(uuid, nowEpochMillis);
        state.fatigue(fatigue);
        state.sleepDebt(sleepDebt);
        state.stimulantSuppression(stimulantSuppression);
        state.stimulantCrashPending(stimulantCrashPending);
        state.stimulantUses(stimulantUses);
        state.stimulantUntilEpochMillis(stimulantUntil);
        state.awakeSinceEpochMillis(awakeSince);
        // The last update time is not stored in the record, so it is set to the load time rather
        // than restored from the record.
        state.lastUpdateEpochMillis(nowEpochMillis);
        state.lastSleepEpochMillis(lastSleep);
        state.lastMicrosleepEpochMillis(lastMicrosleep);
        state.restedUntilEpochMillis(restedUntil);
        // 记录不持久化的量归回默认：sleepStage 为 AWAKE、insomniaStage 为 RESTED。
        state.sleepStage(SleepStage.AWAKE);
        state.insomniaStage(InsomniaStage.RESTED);
        // Runs after every setter, so the returned state starts clean regardless of what those
        // setters flagged.
        state.clearDirty();
        return state;
    }
}
