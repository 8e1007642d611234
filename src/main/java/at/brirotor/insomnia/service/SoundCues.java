/*
 * Holds the built-in sound cues and sound key pools, plus static helpers: clean normalizes a
 * configured key, pick chooses from a pool without repeating the last key, and play sends a cue to
 * one player with a single fallback retry. All members are static and hold no mutable state; the
 * private constructor prevents instances.
 */
package at.brirotor.insomnia.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * Sound cue defaults and safe playback helpers. An empty key silences a cue,
 * a malformed or missing key falls back to a default key.
 */
public final class SoundCues {
    private SoundCues() { }

    /** One cue. A blank key means "play nothing". */
    public record Cue(String key, float volume, float pitch) {
        /**
         * Only the exact empty string counts as silent; values passed through clean are trimmed
         * first, so blank config values arrive here as empty.
         */
        public boolean silent() { return key.isEmpty(); }
    }

    /** The built-in sound map. */
    public static final Map<String, Cue> DEFAULTS = Map.of(
            "yawn", new Cue("minecraft:entity.fox.sleep", 0.6f, 0.7f),
            "second_wind", new Cue("minecraft:block.beacon.power_select", 0.5f, 1.4f),
            "watcher_appear", new Cue("", 0.3f, 0.6f),       // silent by default
            "watcher_vanish", new Cue("minecraft:particle.soul_escape", 0.35f, 0.5f),
            "afterimage_vanish", new Cue("minecraft:block.amethyst_block.chime", 0.2f, 0.6f),
            "nodding_off_averted", new Cue("", 0.4f, 1.0f)); // silent by default

    /** Alternative sound keys for some cues. */
    public static final Map<String, List<String>> ALTERNATIVES = Map.of(
            "yawn", List.of("minecraft:entity.horse.breathe", "minecraft:entity.sniffer.sniffing"),
            "second_wind", List.of("minecraft:entity.warden.heartbeat",
                    "minecraft:block.amethyst_block.resonate"));

    /** Pool of whisper sounds. */
    public static final List<String> WHISPERS = List.of(
            "minecraft:particle.soul_escape",
            "minecraft:ambient.soul_sand_valley.additions",
            "minecraft:ambient.cave",
            "minecraft:ambient.warped_forest.additions");
    /** Sound category used for whispers. */
    public static final SoundCategory WHISPER_CATEGORY = SoundCategory.VOICE;

    /** vanilla "namespace:key" shape; anything else cannot become a sound. */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Normalize a configured sound value: trims, promotes bare keys to the
     * minecraft namespace ("entity.fox.sleep" → "minecraft:entity.fox.sleep"),
     * mutes on an empty value ("") and falls back to the default key when the
     * pattern does not match — null (absent key) and invalid both fall back.
     */
    public static String clean(String raw, String fallback) {
        if (raw == null) return fallback;
        String key = raw.trim();
        if (key.isEmpty()) return "";
        // Only keys with no colon get the namespace; "foo:bar" is kept as written and just
        // validated.
        if (key.indexOf(':') < 0) key = "minecraft:" + key;
        // "Entity.Fox" becomes "minecraft:Entity.Fox", fails the pattern and returns the fallback.
        return KEY.matcher(key).matches() ? key : fallback;
    }

    /** Picks from the pool by roll, avoiding the previous key unless nothing
     *  else is left. Empty pool yields null. */
    public static String pick(List<String> pool, String last, double roll) {
        // Drops every copy of last; a null last keeps the whole pool.
        List<String> candidates = pool.stream().filter(k -> !k.equals(last)).toList();
        if (candidates.isEmpty()) candidates = pool; // single-entry pool may repeat
        if (candidates.isEmpty()) return null;
        // roll is expected in [0, 1) but is clamped, so 1.0 or a negative roll still gives a valid
        // index; with three candidates a roll of 0.5 picks index 1.
        int index = Math.max(0, Math.min(candidates.size() - 1, (int) (roll * candidates.size())));
        return candidates.get(index);
    }

    /**
     * Plays the cue at {@code scale}× its volume. scale <= 0 or a silent/null
     * cue means nothing plays.
     */
    public static void play(float scale, Player player, Location location, Cue cue,
                            SoundCategory category, String fallbackKey) {
        // scale changes only the volume, and the pitch is kept.
        if (scale <= 0.0f || cue == null) return;
        play(player, location, new Cue(cue.key(), cue.volume() * scale, cue.pitch()),
                category, fallbackKey);
    }

    /**
     * Plays the cue; if playback throws, retries once with a different
     * fallback key and otherwise stays silent.
     */
    public static void play(Player player, Location location, Cue cue,
                            SoundCategory category, String fallbackKey) {
        if (cue == null || cue.silent()) return;
        try {
            player.playSound(location, cue.key(), category, cue.volume(), cue.pitch());
        } catch (RuntimeException refused) {
            // No retry when the fallback is null, empty or the same key that just failed.
            if (fallbackKey == null || fallbackKey.isEmpty() || fallbackKey.equals(cue.key())) return;
            try {
                player.playSound(location, fallbackKey, category, cue.volume(), cue.pitch());
            } catch (RuntimeException ignored) {
                // no sound rather than an error
            }
        }
    }

    /** Key without its namespace, lowercased. */
    static String path(String key) {
        // "minecraft:Ambient.Cave" becomes "ambient.cave"; a key without a colon is lowercased
        // whole.
        int colon = key.indexOf(':');
        return (colon < 0 ? key : key.substring(colon + 1)).toLowerCase(Locale.ROOT);
    }
}
