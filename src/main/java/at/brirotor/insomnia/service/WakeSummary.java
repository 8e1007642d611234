package at.brirotor.insomnia.service;

/**
 * Everything the early-wake text line shows, computed from pure numbers.
 * Changes below one whole point are hidden: when neither fatigue nor debt
 * dropped by at least one point, no summary is produced.
 */
public record WakeSummary(int fatigueBefore, int fatigueAfter, int debtBefore, int debtAfter, long seconds) {
    public static WakeSummary of(double fatigueBefore, double fatigueAfter,
                                 double debtBefore, double debtAfter, long elapsedMillis) {
        // Values are rounded before comparing, so 40.6 to 40.4 counts as a one-point drop.
        int fb = (int) Math.round(fatigueBefore);
        int fa = (int) Math.round(fatigueAfter);
        int db = (int) Math.round(debtBefore);
        int da = (int) Math.round(debtAfter);
        if (fb - fa < 1 && db - da < 1) return null;   // nothing worth reporting
        // A negative elapsed time becomes 0, and seconds are truncated: 1999 ms gives 1.
        return new WakeSummary(fb, fa, db, da, Math.max(0, elapsedMillis) / 1000);
    }
}
