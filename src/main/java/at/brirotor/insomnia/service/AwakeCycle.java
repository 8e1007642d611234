/*
 * Keeps per-awake-cycle markers in a player's persistent data container under "vystorminsomnia"
 * keys and answers whether the second wind and the watcher may fire. A cycle ends when the caller
 * passes fatigue below the first-stage threshold to update, which clears the used and seen
 * markers. The second-wind due time and the watcher's last time are not touched by update and
 * carry across cycles.
 */
package at.brirotor.insomnia.service;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Per-awake-cycle memory on a player's PDC — the rules of "at most once per
 * awake cycle" (the second wind, the seen watcher), as pure predicates.
 * A cycle ends when fatigue drops below the first stage.
 */
public final class AwakeCycle {

    private AwakeCycle() {}

    static final NamespacedKey SECOND_WIND_USED = new NamespacedKey("vystorminsomnia", "second_wind_used");
    static final NamespacedKey SECOND_WIND_DUE = new NamespacedKey("vystorminsomnia", "second_wind_due");
    static final NamespacedKey WATCHER_SEEN = new NamespacedKey("vystorminsomnia", "watcher_seen_cycle");
    static final NamespacedKey WATCHER_LAST = new NamespacedKey("vystorminsomnia", "watcher_last");

    /** Below the first stage the per-cycle flags (second wind used, watcher seen) are cleared. */
    public static void update(PersistentDataContainer pdc, double fatigue, double firstStage) {
        // At or above the threshold the cycle continues and nothing changes.
        if (fatigue >= firstStage) return;
        // Each marker is removed only if present; its presence alone is the flag, and the byte
        // value is never read.
        if (pdc.get(SECOND_WIND_USED, PersistentDataType.BYTE) != null) {
            pdc.remove(SECOND_WIND_USED);
        }
        if (pdc.get(WATCHER_SEEN, PersistentDataType.BYTE) != null) {
            pdc.remove(WATCHER_SEEN);
        }
    }

    public static boolean secondWindUsed(PersistentDataContainer pdc) {
        return pdc.get(SECOND_WIND_USED, PersistentDataType.BYTE) != null;
    }

    public static void markSecondWind(PersistentDataContainer pdc, long dueAt) {
        pdc.set(SECOND_WIND_USED, PersistentDataType.BYTE, (byte) 1);
        pdc.set(SECOND_WIND_DUE, PersistentDataType.LONG, dueAt);
    }

    /**
     * -1 means no due time is stored.
     */
    public static long secondWindDue(PersistentDataContainer pdc) {
        Long due = pdc.get(SECOND_WIND_DUE, PersistentDataType.LONG);
        return due == null ? -1L : due;
    }

    public static void clearSecondWindDue(PersistentDataContainer pdc) {
        pdc.remove(SECOND_WIND_DUE);
    }

    /** The watcher appears at most once per hour; beyond that, always when overtired
     *  or worse, otherwise only if not yet seen this awake cycle. */
    public static boolean watcherAllowed(PersistentDataContainer pdc, boolean overtiredOrWorse, long now) {
        Long last = pdc.get(WATCHER_LAST, PersistentDataType.LONG);
        // now >= last ignores a stored time lying in the future, so such a time does not block.
        // With last 0, now 3_599_999 is blocked and now 3_600_000 is allowed.
        if (last != null && now >= last && now - last < 3_600_000L) {
            return false;
        }
        // After the hour, overtired-or-worse callers always pass; others pass only while
        // WATCHER_SEEN is absent, which means once per cycle.
        return overtiredOrWorse || pdc.get(WATCHER_SEEN, PersistentDataType.BYTE) == null;
    }

    /**
     * Sets both the per-cycle marker and the hourly timestamp, so both rules apply to the next
     * watcherAllowed call.
     */
    public static void markWatcher(PersistentDataContainer pdc, long now) {
        pdc.set(WATCHER_SEEN, PersistentDataType.BYTE, (byte) 1);
        pdc.set(WATCHER_LAST, PersistentDataType.LONG, now);
    }
}
