package at.brirotor.insomnia.service;

import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.ActivityState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Führt flüchtige Spieleraktivität zu Müdigkeitsmultiplikatoren zusammen.
 *
 * <p>Aktivität wird nicht gespeichert. Jeder Eintrag ist ein Zeitstempel
 * wie <code>miningUntil</code> oder <code>combatUntil</code>; nach Ablauf wirkt der
 * Faktor von selbst nicht mehr. Dadurch ist kein Reset-Task nötig.</p>
 */
public final class ActivityService {

    /** Aktuelle Konfigurationsreferenz. */
    private final InsomniaConfig config;

    /** Aktivitätszustände je Spieler. */
    private final Map<UUID, ActivityState> states = new HashMap<>();

    /** Epoch of the last player input, used for AFK checks. */
    private final Map<UUID, Long> lastInputAt = new HashMap<>();

    /**
     * Erzeugt den Aktivitätsdienst.
     *
     * @param config aktuelle Konfiguration
     */
    public ActivityService(InsomniaConfig config) {
        this.config = config;
    }

    /**
     * Liefert oder erstellt den temporären Zustand eines Spielers.
     *
     * @param playerUuid stabile UUID
     * @return beweglicher Aktivitätszustand
     */
    private ActivityState state(UUID playerUuid) {
        // Creates an entry on any access through this helper, including sprint, swimming, mining,
        // combat and multiplier. Only quit removes it.
        return states.computeIfAbsent(playerUuid, ignored -> new ActivityState());
    }

    /**
     * Übernimmt die aktuellen Bewegungsflags eines Spielers.
     *
     * @param player Betretender Spieler
     */
    public void join(Player player) {
        join(player, System.currentTimeMillis());
    }

    /**
     * Übernimmt aktuelle Bewegungsflags und setzt den Input-Timer.
     *
     * @param player betretender Spieler
     * @param nowEpochMillis Server-Epoch für AFK-Messung
     */
    public void join(Player player, long nowEpochMillis) {
        ActivityState state = state(player.getUniqueId());
        state.sprinting(player.isSprinting());
        state.swimming(player.isSwimming());
        // Only join creates the input entry. input() ignores players without one, so quit stops
        // AFK tracking for good until the next join.
        lastInputAt.put(player.getUniqueId(), nowEpochMillis);
    }

    /**
     * Löscht den Aktivitätszustand eines Spielers.
     *
     * @param playerUuid UUID des abgehenden Spielers
     */
    public void quit(UUID playerUuid) {
        states.remove(playerUuid);
        lastInputAt.remove(playerUuid);
    }

    /**
     * Erneuert den AFK-Zeitmesser eines bereits erfassten Spielers.
     *
     * @param playerUuid Spieler
     * @param nowEpochMillis aktuelle Zeit
     */
    public void input(UUID playerUuid, long nowEpochMillis) {
        // Does not add unknown players, so events arriving after quit do not recreate tracking.
        if (lastInputAt.containsKey(playerUuid)) lastInputAt.put(playerUuid, nowEpochMillis);
    }

    /**
     * Prüft, ob ein lokal bekannter Spieler mindestens den Schwellenwert lang passiv war.
     *
     * @param playerUuid Spieler
     * @param nowEpochMillis aktuelle Zeit
     * @param thresholdMillis festgelegter AFK-Zeitraum
     * @return wahr, wenn der Spieler passiv war
     */
    public boolean locallyAfk(UUID playerUuid, long nowEpochMillis, long thresholdMillis) {
        Long last = lastInputAt.get(playerUuid);
        // A last input in the future (clock moved back) never counts as AFK. With threshold 60000
        // and last 1000, the player is AFK from 61000 on.
        return last != null && nowEpochMillis >= last && nowEpochMillis - last >= thresholdMillis;
    }

    /**
     * Prüft, ob für den Spieler ein Input-Zustand vorliegt.
     *
     * @param playerUuid Spieler
     * @return wahr, wenn der Zustand vorhanden ist
     */
    public boolean tracksInput(UUID playerUuid) {
        return lastInputAt.containsKey(playerUuid);
    }

    /**
     * Gibt den Zeitpunkt der letzten Eingabe zurück.
     *
     * @param playerUuid Spieler
     * @return Zeitstempel oder 0
     */
    public long lastInputAt(UUID playerUuid) {
        // 0 means "no entry". It cannot be told apart from an actual input at epoch 0.
        return lastInputAt.getOrDefault(playerUuid, 0L);
    }

    /**
     * Merkt den Sprintzustand.
     *
     * @param playerUuid Spieler
     * @param value Sprintzustand
     */
    public void sprint(UUID playerUuid, boolean value) {
        state(playerUuid).sprinting(value);
    }

    /**
     * Merkt den Schwimmzustand.
     *
     * @param playerUuid Spieler
     * @param value Schwimmzustand
     */
    public void swimming(UUID playerUuid, boolean value) {
        state(playerUuid).swimming(value);
    }

    /**
     * Aktiviert das Abbaufenster.
     *
     * @param playerUuid Spieler
     * @param nowEpochMillis Server-Epoch für AFK-Messung
     */
    public void mining(UUID playerUuid, long nowEpochMillis) {
        input(playerUuid, nowEpochMillis);
        // Overwrites instead of taking the maximum, so each hit restarts the window from now.
        state(playerUuid).miningUntil(nowEpochMillis + config.miningWindowMillis());
    }

    /**
     * Verlängert das Kampffenster und bei Bossen zusätzlich das Bossfenster.
     *
     * @param playerUuid Spieler
     * @param nowEpochMillis Server-Epoch für AFK-Messung
     * @param boss ob der Gegner ein Boss ist
     */
    public void combat(UUID playerUuid, long nowEpochMillis, boolean boss) {
        input(playerUuid, nowEpochMillis);
        ActivityState state = state(playerUuid);
        // Keeps the later end, so a shorter configured window never cuts a running one.
        state.combatUntil(Math.max(state.combatUntil(), nowEpochMillis + config.combatWindowMillis()));
        if (boss) {
            state.bossCombatUntil(Math.max(state.bossCombatUntil(), nowEpochMillis + config.bossWindowMillis()));
        }
    }

    /**
     * Gibt an, ob Kampf um diese Zeit aktiv ist.
     *
     * @param playerUuid Spieler
     * @param nowEpochMillis aktuelle Server-Zeit in Millisekunden
     * @return wahr, wenn das Kampffenster noch läuft
     */
    public boolean inCombat(UUID playerUuid, long nowEpochMillis) {
        ActivityState state = states.get(playerUuid);
        // Uses get instead of state(), so this query does not create an entry.
        return state != null && state.combatUntil() > nowEpochMillis;
    }

    /**
     * Prüft, ob eine Entität laut Konfiguration als Boss behandelt wird.
     *
     * @param entity zu prüfende Entität; <code>null</code> wird toleriert
     * @return wahr, wenn der Typ in der Liste enthalten ist
     */
    public boolean isBoss(Entity entity) {
        if (entity == null) return false;
        EntityType type = entity.getType();
        for (String bossType : config.bossTypes()) {
            // Compared case-insensitively with the enum constant name, so "ender_dragon" matches
            // ENDER_DRAGON.
            if (type.name().equalsIgnoreCase(bossType)) return true;
        }
        return false;
    }

    /**
     * Berechnet den höchsten zutreffenden Aktivitätsfaktor.
     *
     * <p>Der größte Faktor wird verwendet statt mehrerer Faktoren zu multiplizieren.</p>
     *
     * @param playerUuid Spieler
     * @param nowEpochMillis Prüfzeitpunkt in Millisekunden
     * @return Multiplikator
     */
    public double multiplier(UUID playerUuid, long nowEpochMillis) {
        ActivityState state = state(playerUuid);
        // Factors are not multiplied. Sprint 1.2 plus combat 1.5 gives 1.5, not 1.8. The normal
        // factor is the floor of the result.
        double current = config.activity("normal", 1.0D);

        if (state.sprinting()) {
            current = Math.max(current, config.activity("sprint", 1.2D));
        }
        if (state.swimming()) {
            current = Math.max(current, config.activity("swimming", 1.2D));
        }
        // Strict comparison: the window is already inactive at exactly its until-epoch.
        if (state.miningUntil() > nowEpochMillis) {
            current = Math.max(current, config.activity("mining", 1.1D));
        }
        if (state.combatUntil() > nowEpochMillis) {
            current = Math.max(current, config.activity("combat", 1.5D));
        }
        if (state.bossCombatUntil() > nowEpochMillis) {
            current = Math.max(current, config.activity("boss", 2.0D));
        }
        return current;
    }
}
