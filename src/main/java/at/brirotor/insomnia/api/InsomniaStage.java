package at.brirotor.insomnia.api;

import java.util.List;

public enum InsomniaStage {
    RESTED, TIRED, EXHAUSTED, OVERMUEDET, SLEEP_DEPRIVATION;

    /**
     * Maps a fatigue level to its stage using the given thresholds
     * ({@code thresholds} = upper bounds of RESTED, TIRED, EXHAUSTED, OVERMUEDET,
     * in ascending order; SLEEP_DEPRIVATION above the last). Null/short lists fall
     * back to the built-in 20/40/60/80 bands.
     */
    public static InsomniaStage fromFatigue(double fatigue, List<Double> thresholds) {
        if (thresholds == null || thresholds.size() < 4) {
            return fromFatigue(fatigue, List.of(20d, 40d, 60d, 80d));
        }
        // Each bound is exclusive: with the default bands, fatigue 40 is EXHAUSTED, not TIRED.
        // Entries past the fourth are ignored, and NaN fatigue falls through to SLEEP_DEPRIVATION.
        if (fatigue < thresholds.get(0)) return RESTED;
        if (fatigue < thresholds.get(1)) return TIRED;
        if (fatigue < thresholds.get(2)) return EXHAUSTED;
        if (fatigue < thresholds.get(3)) return OVERMUEDET;
        return SLEEP_DEPRIVATION;
    }
}
