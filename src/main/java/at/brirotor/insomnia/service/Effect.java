/*
 * Lists every effect with its id, lowest stage, default weight and four flags. EffectRules.pool
 * reads minStage, soft and visual when it filters candidates. of resolves ids case-insensitively
 * into constants, ids lists every id in declaration order, and HARD collects the constants whose
 * defaultOn is false.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.api.InsomniaStage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The effects a drowsy player can be bothered with, with the rules that make each one appropriate.
 *
 * <p>Every effect states its floor stage, its default weight and which situations rule it out.
 * {@link EffectRules} applies those rules.</p>
 */
public enum Effect {

    /**
     * Arguments are: id, minStage, defaultWeight, defaultOn, soft, visual, legacy. Example: YAWN
     * is allowed from TIRED, weighs 24, is on by default, is soft, is not visual and is not
     * legacy.
     */
    YAWN("yawn", InsomniaStage.TIRED, 24, true, true, false, false),
    HEAVY_EYELIDS("heavy_eyelids", InsomniaStage.TIRED, 20, true, true, true, false),
    WHISPERS("whispers", InsomniaStage.EXHAUSTED, 18, true, true, false, false),
    AFTERIMAGE("afterimage", InsomniaStage.EXHAUSTED, 14, true, false, true, false),
    WATCHER("watcher", InsomniaStage.EXHAUSTED, 6, true, false, true, false),
    NODDING_OFF("nodding_off", InsomniaStage.OVERMUEDET, 10, true, false, false, false),

    /**
     * DOOR and SHADOW are legacy but on by default; the legacy effects from FOOTSTEPS down are off
     * by default and so make up HARD.
     */
    DOOR("door", InsomniaStage.EXHAUSTED, 10, true, true, false, true),
    SHADOW("shadow", InsomniaStage.EXHAUSTED, 10, true, false, true, true),
    FOOTSTEPS("footsteps", InsomniaStage.EXHAUSTED, 18, false, false, false, true),
    CREEPER("creeper", InsomniaStage.EXHAUSTED, 12, false, false, false, true),
    DARKNESS("darkness", InsomniaStage.EXHAUSTED, 12, false, false, true, true),
    BLINDNESS("blindness", InsomniaStage.EXHAUSTED, 8, false, false, true, true),
    SIGHT_LOSS("sight_loss", InsomniaStage.EXHAUSTED, 6, false, false, true, true);

    private final String id;
    private final InsomniaStage minStage;
    private final int defaultWeight;
    private final boolean defaultOn;
    private final boolean soft;
    private final boolean visual;
    private final boolean legacy;

    Effect(String id, InsomniaStage minStage, int defaultWeight, boolean defaultOn,
           boolean soft, boolean visual, boolean legacy) {
        this.id = id;
        this.minStage = minStage;
        this.defaultWeight = defaultWeight;
        this.defaultOn = defaultOn;
        this.soft = soft;
        this.visual = visual;
        this.legacy = legacy;
    }

    /** The lowercase id that {@link #of} looks up. */
    public String id() {
        return id;
    }

    /** The lowest stage this effect may appear in. */
    public InsomniaStage minStage() {
        return minStage;
    }

    /**
     * The weight an effect is declared with; EffectRules.pool takes its actual weights from the
     * caller's function and clamps negative ones to zero.
     */
    public int defaultWeight() {
        return defaultWeight;
    }

    /** Whether the effect is enabled by default. */
    public boolean defaultOn() {
        return defaultOn;
    }

    /** Allowed on the first breach of a stage. */
    public boolean soft() {
        return soft;
    }

    /** A visual effect, skipped when calm visuals are requested. */
    public boolean visual() {
        return visual;
    }

    /** Whether this is a legacy effect. */
    public boolean legacy() {
        return legacy;
    }

    /** The effects that are off by default. */
    public static final List<Effect> HARD = Arrays.stream(values()).filter(e -> !e.defaultOn).toList();

    /**
     * Ids come back in declaration order, the same order EffectRules.pool walks.
     */
    public static List<String> ids() {
        return Arrays.stream(values()).map(Effect::id).toList();
    }

    public static Optional<Effect> of(String id) {
        if (id == null) return Optional.empty();
        // Lowercasing uses Locale.ROOT, so "YAWN" matches yawn. No trimming is done, so " yawn"
        // finds nothing.
        String normal = id.toLowerCase(Locale.ROOT);
        return Arrays.stream(values()).filter(e -> e.id.equals(normal)).findFirst();
    }
}
