package at.brirotor.insomnia.model;

/**
 * Flüchtiger Aktivitätszustand eines Spielers für Bewegung, Abbau und Kampf.
 *
 * <p>Dieser Zustand wird nicht persistiert; die Zeitfenster laufen von selbst ab.</p>
 */
public final class ActivityState {

    /** Aktuell sprintet der Spieler. */
    private boolean sprinting;

    /** Aktuell schwimmt der Spieler. */
    private boolean swimming;

    /** Epoch, bis zu dem das Abbaufenster aktiv ist. */
    private long miningUntil;

    /** Epoch, bis zu dem das Kampffenster aktiv ist. */
    private long combatUntil;

    /** Epoch, bis zu dem ein Boss-Gefecht aktiv ist. */
    private long bossCombatUntil;

    public boolean sprinting() {
        return sprinting;
    }

    public void sprinting(boolean value) {
        this.sprinting = value;
    }

    public boolean swimming() {
        return swimming;
    }

    public void swimming(boolean value) {
        this.swimming = value;
    }

    public long miningUntil() {
        return miningUntil;
    }

    /**
     * Overwritten as given. The combat and boss windows are extended with Math.max in
     * ActivityService, but the mining window is simply replaced.
     */
    public void miningUntil(long value) {
        this.miningUntil = value;
    }

    public long combatUntil() {
        return combatUntil;
    }

    /**
     * A window counts as active only while this epoch is strictly after the checked time, so the
     * default 0 means inactive.
     */
    public void combatUntil(long value) {
        this.combatUntil = value;
    }

    public long bossCombatUntil() {
        return bossCombatUntil;
    }

    public void bossCombatUntil(long value) {
        this.bossCombatUntil = value;
    }
}
