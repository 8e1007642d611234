package at.brirotor.insomnia.sleep;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** How much a night speeds up while players sleep. The more of the server is asleep,
 *  the faster the morning comes — but never more than {@value #LIMIT} times real pace. */
public final class SleepSpeed {

    /** The hard ceiling on sleep speed. */
    public static final double LIMIT = 100.0;

    private SleepSpeed() {
    }

    /** The speed for the given sleepers: 1 with nobody asleep, otherwise climbing from
     *  {@code base} to {@code max} with the sleeping share raised to {@code curve}. */
    public static double speed(int sleeping, int players, double base, double max, double curve) {
        // Also guards against dividing by zero players.
        if (sleeping <= 0 || players <= 0) {
            return 1.0;
        }
        double floor = clampSpeed(base);
        // The ceiling is never below the floor, so more sleepers never slow the night.
        double ceiling = Math.max(floor, clampSpeed(max));
        // More sleepers than players counts as everyone asleep.
        double fraction = Math.min(1.0, sleeping / (double) players);
        // A zero, negative or non-finite curve means linear.
        double weight = Double.isFinite(curve) && curve > 0 ? curve : 1.0;
        // With base 1, max 10, curve 2 and 1 of 2 players asleep: 1 + 9 × 0.5² = 3.25.
        return floor + (ceiling - floor) * Math.pow(fraction, weight);
    }

    /** A configured speed, bounded to 1..{@value #LIMIT}; non-finite values mean 1. */
    static double clampSpeed(double value) {
        if (!Double.isFinite(value)) {
            return 1.0;
        }
        return Math.max(1.0, Math.min(LIMIT, value));
    }

    public static String label(double speed, Locale locale) {
        // From 10 upward it shows whole numbers, below that one decimal, with the locale's
        // separator. DecimalFormat rounds half-even, so 3.25 shows "3.2".
        DecimalFormat format = new DecimalFormat(speed >= 10.0 ? "0" : "0.#", DecimalFormatSymbols.getInstance(locale));
        return format.format(speed);
    }

    /** How many whole extra ticks are owed to a speed, with the fraction carried between
     *  calls so that e.g. 1.5 adds one tick in two. */
    public static final class Carry {

        private double carry;

        /** The whole ticks to add now, at most {@code remaining}; the fraction beyond them is carried over. */
        public long extra(double speed, long remaining) {
            // The carry resets whenever there is nothing to add, so a leftover fraction does not
            // carry into a later night.
            if (speed <= 1.0 || remaining <= 0) {
                carry = 0;
                return 0;
            }
            // Each call owes speed − 1 extra ticks. At 1.5 the carry goes 0.5, then 1.0, giving
            // one tick every second call.
            carry += Math.min(LIMIT, speed) - 1.0;
            long whole = (long) Math.floor(carry);
            carry -= whole;
            // Ticks beyond remaining are dropped, not carried over.
            return Math.min(whole, remaining);
        }

        public void reset() {
            carry = 0;
        }
    }
}
