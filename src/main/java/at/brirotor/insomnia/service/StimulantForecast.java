package at.brirotor.insomnia.service;

import at.brirotor.insomnia.model.PlayerFatigueState;

/**
 * A read-only view of the player's active stimulant: seconds until it wears off (and the crash
 * lands), the uses so far, and the fatigue after the crash.
 */
public record StimulantForecast(long seconds, int uses, double fatigueAfterCrash) {

    /**
     * The forecast for a player's current stimulant window, or null when none is in flight —
     * callers treat null as "nothing to show".
     */
    public static StimulantForecast of(PlayerFatigueState state, long now) {
        // Returns null when no end time is set, or when there is neither suppression nor a pending
        // crash (&& binds tighter than ||).
        if (state.stimulantUntilEpochMillis() <= 0L
            || state.stimulantSuppression() <= 0.0 && state.stimulantCrashPending() <= 0.0) return null;
        long remaining = Math.max(0L, state.stimulantUntilEpochMillis() - now);
        // Rounds up, so 1001 ms left shows 2 seconds, and 0 once the end time has passed.
        long seconds = remaining / 1000 + (remaining % 1000 == 0 ? 0 : 1);
        // The fatigue after the crash is capped at 100.
        return new StimulantForecast(seconds, state.stimulantUses(),
            Math.min(100.0, state.rawFatigue() + state.stimulantCrashPending()));
    }
}
