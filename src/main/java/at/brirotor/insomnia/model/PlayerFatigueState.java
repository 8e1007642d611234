/*
 * Holds one player's mutable fatigue record: fatigue, sleep debt and stimulant values, timestamps,
 * current sleep and insomnia stages, and a rested-XP remainder. Setters bound their inputs and
 * raise the dirty flag, so a caller can tell that the record changed since clearDirty. Percent
 * values go to 0..100 with NaN as 0, and counters and crash amounts go to at least 0. Effective
 * fatigue is raw fatigue minus stimulant suppression, and recomputeStage derives the insomnia
 * stage from that effective value. lastUpdateEpochMillis, insomniaStage, recomputeStage and
 * restedXp change state without marking dirty.
 */
package at.brirotor.insomnia.model;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.api.SleepStage;

import java.util.List;
import java.util.UUID;

public final class PlayerFatigueState {
    private final UUID playerUuid;
    private double fatigue;
    private double sleepDebt;
    private double stimulantSuppression;
    private double stimulantCrashPending;
    private int stimulantUses;
    private long stimulantUntilEpochMillis;
    private long awakeSinceEpochMillis;
    private long lastUpdateEpochMillis;
    private long lastSleepEpochMillis;
    private long lastMicrosleepEpochMillis;
    private long restedUntilEpochMillis;
    private SleepStage sleepStage = SleepStage.AWAKE;
    private InsomniaStage insomniaStage = InsomniaStage.RESTED;
    /**
     * Set by most setters, resetStimulants and markDirty; it starts false, so a fresh record is
     * not dirty until something writes.
     */
    private boolean dirty;

    /**
     * Rested-XP bank: the fractional bonus XP not yet paid out, carried across
     * awards so a small bonus still eventually pays out as whole XP points.
     * Not part of {@link #dirty}.
     */
    private double xpRemainder;

    /**
     * Adds the rested bonus ({@code amount * (multiplier - 1)}) to the award: the
     * bonus plus the carried remainder is floored (epsilon-corrected) to whole XP
     * points, the fraction is carried to the next award, and the total is capped
     * at int so a huge award never narrows to a negative total.
     */
    public int restedXp(int amount, double multiplier) {
        // Example: amount 10, multiplier 1.25 and an empty bank give add 2.5, bonus 2, remainder
        // 0.5 and result 12; a second identical award gives add 3.0, bonus 3, remainder 0 and
        // result 13. A multiplier at or below 1 adds only the carried remainder.
        double add = xpRemainder + amount * Math.max(0.0, multiplier - 1.0);
        // The epsilon keeps a sum that should be a whole number, but lands a hair below it through
        // rounding, from losing a point.
        double bonus = Math.floor(add + 1e-10);
        // Because of the epsilon, bonus can exceed add by a tiny amount, so the remainder is
        // floored at 0 instead of going slightly negative.
        xpRemainder = Math.max(0.0, add - bonus);
        return (int) Math.min(Integer.MAX_VALUE, amount + bonus);
    }

    /**
     * Starts the awake period and the update clock at the given time; every other value starts at
     * zero, AWAKE or RESTED.
     */
    public PlayerFatigueState(UUID playerUuid, long nowEpochMillis) {
        this.playerUuid = playerUuid;
        this.awakeSinceEpochMillis = nowEpochMillis;
        this.lastUpdateEpochMillis = nowEpochMillis;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    /**
     * Stored fatigue before stimulant suppression is subtracted.
     */
    public double rawFatigue() {
        return fatigue;
    }

    /**
     * Effective fatigue: raw 70 with suppression 30 gives 40, and raw 20 with suppression 30 gives
     * 0 after clamping.
     */
    public double fatigue() {
        return clamp(fatigue - stimulantSuppression);
    }

    /**
     * The raw value is bounded here, so adding past 100 stops at 100 and NaN resets it to 0.
     */
    public void fatigue(double fatigue) {
        this.fatigue = clamp(fatigue);
        this.dirty = true;
    }

    public void addFatigue(double amount) {
        fatigue(this.fatigue + amount);
    }

    /**
     * A negative amount is treated as 0, so this never raises fatigue; addFatigue with a negative
     * amount does lower it.
     */
    public void reduceFatigue(double amount) {
        fatigue(this.fatigue - Math.max(0.0, amount));
    }

    public double sleepDebt() {
        return sleepDebt;
    }

    public void sleepDebt(double sleepDebt) {
        this.sleepDebt = clamp(sleepDebt);
        this.dirty = true;
    }

    public void addSleepDebt(double amount) {
        sleepDebt(sleepDebt + amount);
    }

    /**
     * As with reduceFatigue, a negative amount removes nothing.
     */
    public void reduceSleepDebt(double amount) {
        sleepDebt(sleepDebt - Math.max(0.0, amount));
    }

    public double stimulantSuppression() {
        return stimulantSuppression;
    }

    public void stimulantSuppression(double stimulantSuppression) {
        this.stimulantSuppression = clamp(stimulantSuppression);
        this.dirty = true;
    }

    public double stimulantCrashPending() {
        return stimulantCrashPending;
    }

    /**
     * Only floored at 0; unlike the percent values it has no upper bound of 100.
     */
    public void stimulantCrashPending(double stimulantCrashPending) {
        this.stimulantCrashPending = Math.max(0.0, stimulantCrashPending);
        this.dirty = true;
    }

    public int stimulantUses() {
        return stimulantUses;
    }

    public void stimulantUses(int stimulantUses) {
        this.stimulantUses = Math.max(0, stimulantUses);
        this.dirty = true;
    }

    public long stimulantUntilEpochMillis() {
        return stimulantUntilEpochMillis;
    }

    public void stimulantUntilEpochMillis(long stimulantUntilEpochMillis) {
        // Negative times become 0, the same value resetStimulants writes.
        this.stimulantUntilEpochMillis = Math.max(0L, stimulantUntilEpochMillis);
        this.dirty = true;
    }

    public long awakeSinceEpochMillis() {
        return awakeSinceEpochMillis;
    }

    public void awakeSinceEpochMillis(long awakeSinceEpochMillis) {
        this.awakeSinceEpochMillis = awakeSinceEpochMillis;
        this.dirty = true;
    }

    public long lastUpdateEpochMillis() {
        return lastUpdateEpochMillis;
    }

    /**
     * Does not mark dirty, so moving only the update clock leaves the record clean for dirty
     * checks.
     */
    public void lastUpdateEpochMillis(long lastUpdateEpochMillis) {
        this.lastUpdateEpochMillis = lastUpdateEpochMillis;
    }

    public long lastSleepEpochMillis() {
        return lastSleepEpochMillis;
    }

    public void lastSleepEpochMillis(long lastSleepEpochMillis) {
        this.lastSleepEpochMillis = lastSleepEpochMillis;
        this.dirty = true;
    }

    public long lastMicrosleepEpochMillis() {
        return lastMicrosleepEpochMillis;
    }

    public void lastMicrosleepEpochMillis(long lastMicrosleepEpochMillis) {
        this.lastMicrosleepEpochMillis = lastMicrosleepEpochMillis;
        this.dirty = true;
    }

    public long restedUntilEpochMillis() {
        return restedUntilEpochMillis;
    }

    public void restedUntilEpochMillis(long restedUntilEpochMillis) {
        this.restedUntilEpochMillis = restedUntilEpochMillis;
        this.dirty = true;
    }

    public SleepStage sleepStage() {
        return sleepStage;
    }

    public void sleepStage(SleepStage sleepStage) {
        // Null falls back to AWAKE.
        this.sleepStage = sleepStage == null ? SleepStage.AWAKE : sleepStage;
        this.dirty = true;
    }

    public InsomniaStage insomniaStage() {
        return insomniaStage;
    }

    /**
     * Null falls back to RESTED, and no dirty mark is set.
     */
    public void insomniaStage(InsomniaStage insomniaStage) {
        this.insomniaStage = insomniaStage == null ? InsomniaStage.RESTED : insomniaStage;
    }

    public boolean dirty() {
        return dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Uses effective fatigue, so stimulant suppression can yield a lower stage than raw fatigue
     * would; the stored stage is replaced but dirty is not set.
     */
    public InsomniaStage recomputeStage(List<Double> thresholds) {
        this.insomniaStage = InsomniaStage.fromFatigue(fatigue(), thresholds);
        return this.insomniaStage;
    }

    /**
     * Clears all four stimulant fields together and marks dirty; raw fatigue and sleep debt stay
     * as they are.
     */
    public void resetStimulants() {
        this.stimulantUses = 0;
        this.stimulantSuppression = 0.0;
        this.stimulantCrashPending = 0.0;
        this.stimulantUntilEpochMillis = 0L;
        this.dirty = true;
    }

    /**
     * Shared bound for all percent values.
     */
    private static double clamp(double value) {
        if (Double.isNaN(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(100.0, value));
    }
}
