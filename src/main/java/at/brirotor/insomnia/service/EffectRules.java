/*
 * Static, side-effect-free rules over plain values. check decides whether any effect may fire now,
 * pool filters and reweights the effects that fit the stage and situation, and pick chooses one
 * from that pool with a caller-supplied roll. The expected order is check, then pool, then pick
 * with the last effect from EffectBudget.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.api.InsomniaStage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * The rules that decide when a drowsy player may be troubled. Kept pure, with no Bukkit
 * dependency.
 *
 * <p>{@link #check} applies these vetoes in order:</p>
 * <ol>
 *   <li>stage, since at RESTED there is nothing to experience;</li>
 *   <li>the calm window set by {@link EffectBudget#calm};</li>
 *   <li>busyness, so the player is never pulled out of what they are doing;</li>
 *   <li>combat;</li>
 *   <li>the budget that spaces effects apart by {@link #windowMillis}.</li>
 * </ol>
 */
public final class EffectRules {

    /** How long a player counts as busy after recorded activity. */
    public static final long BUSY_MILLIS = 5000L;
    /** Length of the calm window set by {@link EffectBudget#calm}. */
    public static final long CALM_AFTER_JOIN_MILLIS = 120000L;
    /** Idle time required before heavy eyelids may fire. */
    public static final long EYELIDS_IDLE_MILLIS = 15000L;

    private EffectRules() {
    }

    /** Why an effect did or did not fire. */
    public enum Verdict {
        OK,
        NO_STAGE,
        CALM,
        BUSY,
        COMBAT,
        BUDGET
    }

    /** The inputs {@link #check} judges. Times are millisecond timestamps on one clock. */
    public record Moment(long now,
                         InsomniaStage stage,
                         long lastEffectAt,
                         long calmUntil,
                         long lastBusyAt,
                         boolean containerOpen,
                         boolean inCombat) {
    }

    /**
     * Minimum gap between two effects, shorter the more drowsy the player is, from ten minutes
     * down to one.
     */
    public static long windowMillis(InsomniaStage stage) {
        // The switch covers every stage, so adding a stage breaks compilation here. RESTED's value
        // is never used by check, which rejects RESTED first.
        return switch (stage) {
            case RESTED -> Long.MAX_VALUE;
            case TIRED -> 600_000L;
            case EXHAUSTED -> 240_000L;
            case OVERMUEDET -> 120_000L;
            case SLEEP_DEPRIVATION -> 60_000L;
        };
    }

    /** Whether the player is occupied, either inside an open container or inside the BUSY_MILLIS window. */
    public static boolean busy(long now, long lastBusyAt, boolean containerOpen) {
        // A lastBusyAt of 0 means no activity, a timestamp in the future doesn't count, and the
        // window is half-open. Example: activity at 10000 keeps the player busy through now=14999
        // but not at 15000.
        return containerOpen || (lastBusyAt > 0 && now >= lastBusyAt && now - lastBusyAt < BUSY_MILLIS);
    }

    /** Judges whether an effect may fire, with the binding restriction as the verdict. */
    public static Verdict check(Moment m) {
        // Vetoes are checked in order and the first to apply names the verdict; a player both calm
        // and in combat gets CALM.
        if (m.stage() == InsomniaStage.RESTED) return Verdict.NO_STAGE;
        if (m.now() < m.calmUntil()) return Verdict.CALM;
        if (busy(m.now(), m.lastBusyAt(), m.containerOpen())) return Verdict.BUSY;
        if (m.inCombat()) return Verdict.COMBAT;
        // Example at EXHAUSTED: last effect at 100000, now 300000, the gap of 200000 is under
        // 240000, so the verdict is BUDGET.
        if (m.lastEffectAt() > 0 && m.now() - m.lastEffectAt() < windowMillis(m.stage())) return Verdict.BUDGET;
        return Verdict.OK;
    }

    /** An effect and its current selection weight. */
    public record Weighted(Effect effect, int weight) {
    }

    /** Situational modifiers layered over each effect's own rules. */
    public record Context(long idleMillis,
                          boolean company,
                          boolean stimulant,
                          boolean calmVisuals,
                          boolean firstInStage) {
    }

    /**
     * The effects that may fire at this stage and in this context, with adjusted weights, in
     * {@link Effect#values()} order.
     */
    public static List<Weighted> pool(InsomniaStage stage, Context c,
                                      Predicate<Effect> enabled, ToIntFunction<Effect> weight) {
        List<Weighted> out = new ArrayList<>();
        for (Effect e : Effect.values()) {
            // Compares the declaration order of the InsomniaStage constants against each effect's
            // minimum stage.
            if (stage.ordinal() < e.minStage().ordinal()) continue;
            if (!enabled.test(e)) continue;
            if (c.firstInStage() && !e.soft()) continue;
            if (c.calmVisuals() && e.visual()) continue;
            // Heavy eyelids need at least 15 seconds idle and no stimulant.
            if (e == Effect.HEAVY_EYELIDS && (c.idleMillis() < EYELIDS_IDLE_MILLIS || c.stimulant())) continue;
            // Nodding off is allowed only at OVERMUEDET exactly, not at later stages, and never
            // with a stimulant.
            if (e == Effect.NODDING_OFF && (stage != InsomniaStage.OVERMUEDET || c.stimulant())) continue;
            int w = Math.max(0, weight.applyAsInt(e));
            // Halving uses integer division: 18 becomes 9, while 1 becomes 0, which drops whispers
            // from the pool.
            if (e == Effect.WHISPERS && c.company()) w /= 2;
            // Zero weights are left out, so every entry in the pool has a positive weight.
            if (w > 0) out.add(new Weighted(e, w));
        }
        return out;
    }

    /**
     * Picks by weight from a roll of 0..1, never repeating {@code last}.
     *
     * @return the chosen effect, or null when no other effect has a positive weight
     */
    public static Effect pick(List<Weighted> pool, Effect last, double roll) {
        // A null last excludes nothing.
        List<Weighted> candidates = pool.stream().filter(w -> w.effect() != last).toList();
        int total = candidates.stream().mapToInt(Weighted::weight).sum();
        if (total <= 0) return null;
        // The roll is clamped below 1, so the target always stays below the total. Example:
        // weights 24 and 20 give a total of 44; a roll of 0.5 gives a target of 22, which is under
        // 24, so the first effect is picked, while a roll of 0.6 gives 26.4, which picks the
        // second.
        double target = Math.max(0.0D, Math.min(0.999999D, roll)) * total;
        int sum = 0;
        for (Weighted w : candidates) {
            sum += w.weight();
            if (target < sum) return w.effect();
        }
        // Only a fallback: with the clamp, the loop always returns before reaching this line.
        return candidates.getLast().effect();
    }
}
