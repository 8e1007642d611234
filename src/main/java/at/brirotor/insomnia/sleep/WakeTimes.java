package at.brirotor.insomnia.sleep;

import java.util.Collection;
import java.util.Locale;
import java.util.OptionalLong;

/** Minecraft clock times and day arithmetic, as pure functions.
 *
 *  The clock reads day-time ticks: 0 is dawn, 6000 noon, 12000 dusk, 18000 midnight.
 *  A player thinks in "07:30" and "23:16", not in day-times, so both directions of the
 *  translation live here — and so does the arithmetic that turns "wake up at 07:30"
 *  into a point on the absolute world time. */
public final class WakeTimes {

    /** Ticks in one Minecraft day. */
    public static final long DAY = 24000L;

    /** Ticks in one Minecraft hour. */
    public static final long HOUR = 1000L;

    private WakeTimes() {
    }

    /** The day-time for a clock time ({@code HH:MM}), or -1 if unparsable or out of range. */
    public static int parseClock(String value) {
        if (value == null) {
            return -1;
        }
        String text = value.trim();
        int colon = text.indexOf(':');
        // The colon must sit at index 1 or 2 with exactly two characters after it. "7:30" and
        // "07:30" pass; "7:3" and "07:300" fail.
        if (colon < 1 || colon > 2 || text.length() != colon + 3) {
            // An hour and a two-digit minute, nothing else.
            return -1;
        }
        int hour;
        int minute;
        try {
            hour = Integer.parseInt(text.substring(0, colon));
            minute = Integer.parseInt(text.substring(colon + 1));
        } catch (NumberFormatException exception) {
            return -1;
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return -1;
        }
        return clockTicks(hour, minute);
    }

    /** The day-time ticks for h:mm (with h already wrapped into 0..23). */
    public static int clockTicks(int hour, int minute) {
        // Minutes map to ticks rounded to the nearest tick: 07:30 gives 7000 + 500 = 7500.
        int ticks = hour * 1000 + Math.round(minute * 1000f / 60f);
        // Shifted so 06:00 is 0: 07:30 becomes 1500, and 00:00 becomes 18000.
        return Math.floorMod(ticks - 6000, 24000);
    }

    /** A day-time shown as a clock reading, e.g. "07:30". Day-time 0 is 06:00,
     *  hence the shift by six hours. */
    public static String clock(long time) {
        // floorMod accepts absolute world times and negatives alike. 1500 becomes 7500, which
        // reads 07:30.
        long ticks = Math.floorMod(time + 6000L, DAY);
        long hour = ticks / HOUR;
        // Minutes are truncated, so 1016 ticks past the hour still read as :00… :59 without
        // rounding up into the next hour.
        long minute = (ticks % HOUR) * 60 / HOUR;
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    /** The absolute world time of the dawn strictly after {@code fullTime}. */
    public static long nextMorning(long fullTime) {
        // A time exactly on a dawn moves to the next one: 24000 gives 48000, and 30000 gives 48000
        // too.
        return Math.floorDiv(fullTime, DAY) * DAY + DAY;
    }

    /** The absolute world time of day-time {@code morningTicks} in the day that starts
     *  at the next dawn. */
    public static long target(long fullTime, int morningTicks) {
        // Always the day after the next dawn boundary, even if the wanted time is still ahead
        // today. At 13000 (night) a target of 1000 gives 25000.
        return nextMorning(fullTime) + Math.floorMod(morningTicks, DAY);
    }

    /** The earliest of the given targets, if there is one. */
    public static OptionalLong earliest(Collection<Long> targets) {
        // An empty collection gives an empty result.
        return targets.stream().mapToLong(Long::longValue).min();
    }
}
