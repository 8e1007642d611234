package at.brirotor.insomnia.model;

import at.brirotor.insomnia.api.SleepStage;

import java.util.UUID;

/**
 * Flüchtige laufende Schlafsitzung.
 *
 * <p>Der Zustand wird nicht persistiert.</p>
 */
public final class SleepSession {

    /** Spieler, der aktuell im Bett liegt. */
    private final UUID playerUuid;

    /** Startzeit der Bettphase. */
    private final long startedAt;

    /** Zeitpunkt der zuletzt angewendeten Erholung. */
    private long lastRecoveryAt;

    /** Zeitpunkt der letzten Qualitätsprüfung. */
    private long lastQualityCheckAt;

    /** Aktueller Qualitätsfaktor. */
    private double qualityMultiplier;

    /** Aktuelle technische Schlafphase. */
    private SleepStage stage;

    /** Ob Verarbeitung bereits endgültig beendet wurde. */
    private boolean completed;

    /** Fatigue of the player at sleep start. */
    private double fatigueAtStart;

    /** Sleep debt of the player at sleep start. */
    private double debtAtStart;

    /**
     * Erzeugt eine neue Sitzung.
     *
     * @param playerUuid Spieler
     * @param startedAt Beginn der Bettphase
     * @param qualityMultiplier Anfangsqualität
     */
    public SleepSession(UUID playerUuid, long startedAt, double qualityMultiplier) {
        this.playerUuid = playerUuid;
        this.startedAt = startedAt;
        // Both check timestamps start at bed entry, so the first recovery and quality intervals
        // are measured from startedAt.
        this.lastRecoveryAt = startedAt;
        this.lastQualityCheckAt = startedAt;
        this.qualityMultiplier = qualityMultiplier;
        // A new session begins in FALLING_ASLEEP, not AWAKE.
        this.stage = SleepStage.FALLING_ASLEEP;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public long startedAt() {
        return startedAt;
    }

    public long lastRecoveryAt() {
        return lastRecoveryAt;
    }

    public void lastRecoveryAt(long value) {
        this.lastRecoveryAt = value;
    }

    public long lastQualityCheckAt() {
        return lastQualityCheckAt;
    }

    public void lastQualityCheckAt(long value) {
        this.lastQualityCheckAt = value;
    }

    public double qualityMultiplier() {
        return qualityMultiplier;
    }

    public void qualityMultiplier(double value) {
        // Stored unchecked. There is no clamping or NaN handling as in PlayerFatigueState.
        this.qualityMultiplier = value;
    }

    public SleepStage stage() {
        return stage;
    }

    public void stage(SleepStage value) {
        // Null is stored as given, with no AWAKE fallback.
        this.stage = value;
    }

    public boolean completed() {
        return completed;
    }

    public void completed(boolean value) {
        this.completed = value;
    }

    public double fatigueAtStart() {
        return fatigueAtStart;
    }

    public double debtAtStart() {
        return debtAtStart;
    }

    /**
     * Until this is called, both start values read 0. They are not final and can be overwritten
     * later.
     */
    public void startValues(double fatigue, double debt) {
        fatigueAtStart = fatigue;
        debtAtStart = debt;
    }
}
