package at.brirotor.insomnia.sleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import at.brirotor.insomnia.api.InsomniaStage;

/** The pure rules behind D1 (stage bands) and E7 (sleep speed, wake times). */
class SleepRulesTest {

    @Test
    void stageBandsStartAtEachThresholdInclusive() {
        List<Double> bands = List.of(10d, 30d, 50d, 70d);
        assertEquals(InsomniaStage.RESTED, InsomniaStage.fromFatigue(9.99, bands));
        assertEquals(InsomniaStage.TIRED, InsomniaStage.fromFatigue(10, bands));
        assertEquals(InsomniaStage.TIRED, InsomniaStage.fromFatigue(29.99, bands));
        assertEquals(InsomniaStage.EXHAUSTED, InsomniaStage.fromFatigue(30, bands));
        assertEquals(InsomniaStage.OVERMUEDET, InsomniaStage.fromFatigue(50, bands));
        assertEquals(InsomniaStage.SLEEP_DEPRIVATION, InsomniaStage.fromFatigue(70, bands));
        assertEquals(InsomniaStage.SLEEP_DEPRIVATION, InsomniaStage.fromFatigue(100, bands));
        // A list too short for four bands falls back to 20/40/60/80.
        assertEquals(InsomniaStage.RESTED, InsomniaStage.fromFatigue(19, List.of(5d, 10d)));
        assertEquals(InsomniaStage.TIRED, InsomniaStage.fromFatigue(39, null));
    }

    @Test
    void sleepSpeedGrowsWithTheSleepingShareWithinItsBounds() {
        assertEquals(1.0, SleepSpeed.speed(0, 5, 2, 10, 1), "nobody asleep");
        assertEquals(1.0, SleepSpeed.speed(3, 0, 2, 10, 1), "no players");
        assertEquals(3.25, SleepSpeed.speed(1, 2, 1, 10, 2), 1e-9, "curve applies to the share");
        assertEquals(6.0, SleepSpeed.speed(1, 2, 2, 10, 1), 1e-9, "linear halfway");
        assertEquals(10.0, SleepSpeed.speed(5, 3, 2, 10, 1), 1e-9, "more sleepers than players is everyone");
        assertEquals(6.0, SleepSpeed.speed(1, 2, 2, 10, Double.NaN), 1e-9, "bad curve is linear");
        assertEquals(4.0, SleepSpeed.speed(1, 2, 4, 3, 1), 1e-9, "max below min keeps min");
        assertEquals(SleepSpeed.LIMIT, SleepSpeed.speed(2, 2, 500, 900, 1), 1e-9, "capped");
        assertEquals(1.0, SleepSpeed.speed(1, 1, Double.NaN, Double.NaN, 1), 1e-9);

        SleepSpeed.Carry carry = new SleepSpeed.Carry();
        long[] ticks = new long[4];
        for (int i = 0; i < 4; i++) ticks[i] = carry.extra(1.5, 1000);
        assertEquals("[0, 1, 0, 1]", java.util.Arrays.toString(ticks), "fractions are carried");
        assertEquals(5, carry.extra(10, 5), "never past the remaining ticks");
        carry.extra(1.5, 1000);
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
        assertEquals(17983, WakeTimes.parseClock("23:59"));
        for (String bad : new String[] {null, "24:00", "7:3", "07:300", "ab:cd", "07:60", "0730"})
            assertEquals(-1, WakeTimes.parseClock(bad), String.valueOf(bad));
        assertEquals(6000, WakeTimes.clockTicks(12, 0));
        assertEquals("07:30", WakeTimes.clock(1500));
        assertEquals("06:00", WakeTimes.clock(48000));
        assertEquals("05:00", WakeTimes.clock(-1000));
        assertEquals("00:00", WakeTimes.clock(18000));
        assertEquals("06:59", WakeTimes.clock(999));
        assertEquals(48000, WakeTimes.nextMorning(24000));
        assertEquals(48000, WakeTimes.nextMorning(30000));
        assertEquals(0, WakeTimes.nextMorning(-1));
        assertEquals(25000, WakeTimes.target(13000, 1000), "the day after the next dawn");
        assertEquals(54000, WakeTimes.target(30000, 6000));
        assertEquals(47000, WakeTimes.target(0, -1000), "targets wrap into the day");
        assertEquals(25000, WakeTimes.earliest(List.of(30000L, 25000L, 27000L)).getAsLong());
        assertTrue(WakeTimes.earliest(List.of()).isEmpty());
    }
}
