/*
 * Stores per-player timing in a HashMap of Entry objects. Writers create an entry on first use;
 * readers use get and fall back to 0, false or null, so a lookup never adds an entry. verdict
 * wraps the stored times, together with the container and combat flags the caller passes in, into
 * a Moment for EffectRules.check. forget and clear remove the state.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.api.InsomniaStage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player memory for {@link EffectRules}: when the last effect fired, which one, at which
 * stage, and when the player was last busy.
 *
 * <p>Pure bookkeeping, no rules of its own: every verdict comes from {@link EffectRules#check}.</p>
 */
public final class EffectBudget {

    /**
     * Zero fields mean nothing has been recorded; EffectRules treats a lastBusyAt or lastEffectAt
     * of 0 as never.
     */
    private static final class Entry {
        long lastEffectAt;
        Effect lastEffect;
        InsomniaStage lastStage;
        long calmUntil;
        long lastBusyAt;
        boolean containerOpen;
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    private Entry entry(UUID id) {
        return entries.computeIfAbsent(id, ignored -> new Entry());
    }

    /** Starts a calm window of {@link EffectRules#CALM_AFTER_JOIN_MILLIS}. */
    public void calm(UUID id, long now) {
        // Example: now=1000 sets calmUntil to 121000, and check returns CALM until then.
        entry(id).calmUntil = now + EffectRules.CALM_AFTER_JOIN_MILLIS;
    }

    /** Marks the player busy now. */
    public void busy(UUID id, long now) {
        entry(id).lastBusyAt = now;
    }

    /** Time of the last recorded activity, or 0 when none is known. */
    public long lastBusyAt(UUID id) {
        Entry e = entries.get(id);
        return e == null ? 0L : e.lastBusyAt;
    }

    /** Tracks whether the player has a container open; an open one counts as busy until it closes. */
    public void container(UUID id, boolean open, long now) {
        Entry e = entry(id);
        e.containerOpen = open;
        // Opening and closing both count as activity, so closing a container still leaves a
        // five-second busy window.
        e.lastBusyAt = now;
    }

    public boolean containerOpen(UUID id) {
        Entry e = entries.get(id);
        return e != null && e.containerOpen;
    }

    /** Whether the player is occupied right now. */
    public boolean busyNow(UUID id, long now) {
        Entry e = entries.get(id);
        return e != null && EffectRules.busy(now, e.lastBusyAt, e.containerOpen);
    }

    /** Runs the rules for this player and moment. */
    public EffectRules.Verdict verdict(UUID id, long now, InsomniaStage stage,
                                       boolean containerOpen, boolean inCombat) {
        Entry e = entries.get(id);
        // The container flag comes from the argument, not from the stored containerOpen.
        return EffectRules.check(new EffectRules.Moment(now, stage,
                e == null ? 0L : e.lastEffectAt,
                e == null ? 0L : e.calmUntil,
                e == null ? 0L : e.lastBusyAt,
                containerOpen, inCombat));
    }

    public void record(UUID id, long now, Effect effect, InsomniaStage stage) {
        Entry e = entry(id);
        e.lastEffectAt = now;
        e.lastEffect = effect;
        e.lastStage = stage;
    }

    public Effect last(UUID id) {
        Entry e = entries.get(id);
        return e == null ? null : e.lastEffect;
    }

    /** Whether the last recorded effect was not at this stage, so a soft one should be picked. */
    public boolean firstInStage(UUID id, InsomniaStage stage) {
        Entry e = entries.get(id);
        // No entry at all counts as first in stage, so a player's first effect is always picked
        // from the soft ones.
        return e == null || e.lastStage != stage;
    }

    public void forget(UUID id) {
        entries.remove(id);
    }

    public void clear() {
        entries.clear();
    }
}
