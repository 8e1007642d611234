/*
 * Pins down the arithmetic of SleepSpeed (the speed from the share of sleepers, extra ticks
 * carried between calls, the speed label) and of WakeTimes (clock readings to and from ticks,
 * where tick 0 reads 06:00 and an hour is 1 000 ticks, plus the next dawn and wake targets).
 */
package at.brirotor.insomnia.sleep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The pure rules behind E7 (sleep speed, wake times). */
class SleepRulesTest {

    @Test
    void sleepSpeedGrowsWithTheSleepingShareWithinItsBounds() {
        assertEquals(1.0, SleepSpeed.speed(0, 5, 2, 10, 1), "nobody asleep");
        assertEquals(1.0, SleepSpeed.speed(3, 0, 2, 10, 1), "no players");
        // Half the players asleep with curve 2 gives 0.5² = 0.25, so 1 + (10 − 1) × 0.25 = 3.25.
        assertEquals(3.25, SleepSpeed.speed(1, 2, 1, 10, 2), 1e-9, "curve applies to the share");
        assertEquals(6.0, SleepSpeed.speed(1, 2, 2, 10, 1), 1e-9, "linear halfway");
        assertEquals(10.0, SleepSpeed.speed(5, 3, 2, 10, 1), 1e-9, "more sleepers than players is everyone");
        assertEquals(6.0, SleepSpeed.speed(1, 2, 2, 10, Double.NaN), 1e-9, "bad curve is linear");
        assertEquals(4.0, SleepSpeed.speed(1, 2, 4, 3, 1), 1e-9, "max below min keeps min");
        assertEquals(SleepSpeed.LIMIT, SleepSpeed.speed(2, 2, 500, 900, 1), 1e-9, "capped");
        assertEquals(1.0, SleepSpeed.speed(1, 1, Double.NaN, Double.NaN, 1), 1e-9);

        SleepSpeed.Carry carry = new SleepSpeed.Carry();
        long[] ticks = new long[4];
        // At 1.5 each call adds half a tick to the carry, and a whole tick is paid out on every
        // second call.
        for (int i = 0; i < 4; i++) ticks[i] = carry.extra(1.5, 1000);
        assertEquals("[0, 1, 0, 1]", java.util.Arrays.toString(ticks), "fractions are carried");
        assertEquals(5, carry.extra(10, 5), "never past the remaining ticks");
        carry.extra(1.5, 1000);
        // The call before left 0.5 in the carry; speed 1 clears it, so the next 1.5 call starts
        // again from 0.5 and pays nothing.
        assertEquals(0, carry.extra(1.0, 1000), "speed 1 adds nothing and drops the carry");
        assertEquals(0, carry.extra(1.5, 1000));
        assertEquals("3.2", SleepSpeed.label(3.25, java.util.Locale.ROOT));
        assertEquals("12", SleepSpeed.label(12.4, java.util.Locale.ROOT));
    }

    @Test
    void wakeTimesTranslateClockReadingsAndFindTheNextMorning() {
        assertEquals(1500, WakeTimes.parseClock("07:30"));
        assertEquals(1500, WakeTimes.parseClock(" 7:30 "));
        assertEquals(18000, WakeTimes.parseClock("00:00"));
        // 23:59 is 17 h 59 min after 06:00, which is 17 000 + 983.3 ticks; the fraction is
        // dropped.
        assertEquals(17983, WakeTimes.parseClock("23:59"));
        for (String bad : new String[] {null, "24:00", "7:3", "07:300", "ab:cd", "07:60", "0730"})
            assertEquals(-1, WakeTimes.parseClock(bad), String.valueOf(bad));
        assertEquals(6000, WakeTimes.clockTicks(12, 0));
        assertEquals("07:30", WakeTimes.clock(1500));
        assertEquals("06:00", WakeTimes.clock(48000));
        assertEquals("05:00", WakeTimes.clock(-1000));
        assertEquals("00:00", WakeTimes.clock(18000));
        // 999 ticks are 59.94 minutes after 06:00, and the minutes are cut down to 59.
        assertEquals("06:59", WakeTimes.clock(999));
        assertEquals(48000, WakeTimes.nextMorning(24000));
        assertEquals(48000, WakeTimes.nextMorning(30000));
        assertEquals(0, WakeTimes.nextMorning(-1));
        // The next dawn after 13 000 is 24 000, and the 1 000-tick wake time is added to it.
        assertEquals(25000, WakeTimes.target(13000, 1000), "the day after the next dawn");
        assertEquals(54000, WakeTimes.target(30000, 6000));
        // −1 000 wraps to 23 000 within the day, and 24 000 + 23 000 = 47 000.
        assertEquals(47000, WakeTimes.target(0, -1000), "targets wrap into the day");
    }
}
