/*
 * Wraps the core Lang object so the UI resolves lang.yml texts per viewer, as colored strings,
 * plain strings, components or deferred references. Beyond plain delegation it prepends the chat
 * prefix, builds stage, hint and effect keys from names, and picks the rested-bonus text by
 * remaining minutes.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.insomnia.api.InsomniaStage;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * Fassade über die Sprachschicht ({@code lang.yml}). Texte werden für den jeweiligen
 * {@link CommandSender} aufgelöst.
 */
public final class Messages {

    private final Lang lang;

    public Messages(Lang lang) {
        this.lang = Objects.requireNonNull(lang, "lang");
    }

    /** Die Lang-Schicht selbst. */
    public Lang lang() {
        return lang;
    }

    /** Chat-Zeile mit Präfix. */
    public String chat(CommandSender viewer, String key, Object... placeholders) {
        // Prefix and message are resolved separately for the same viewer and concatenated with
        // nothing between them.
        return lang.text(viewer, "prefix") + lang.text(viewer, key, placeholders);
    }

    /** Texte ohne Präfix (Dialoge, Menüs, Buttons). */
    public String text(CommandSender viewer, String key, Object... placeholders) {
        return lang.text(viewer, key, placeholders);
    }

    /** Reiner Text ohne Farbcodes. */
    public String plain(CommandSender viewer, String key, Object... placeholders) {
        return lang.plain(viewer, key, placeholders);
    }

    /** Adventure-Component zum Schlüssel. */
    public Component component(CommandSender viewer, String key, Object... placeholders) {
        return lang.component(viewer, key, placeholders);
    }

    /** Schlüsselverweis für Config-Metadaten (Menü- und Einstellungstexte). */
    public String ref(String key) {
        return lang.ref(key);
    }

    /** Name einer Stufe für den Viewer. */
    public String stageName(CommandSender viewer, InsomniaStage stage) {
        // The enum name is lowercased with Locale.ROOT, so SLEEP_DEPRIVATION looks up
        // "stage_name.sleep_deprivation".
        return lang.plain(viewer, "stage_name." + stage.name().toLowerCase(Locale.ROOT));
    }

    /** Hinweistext zur Stufe; TIRED nutzt den Hinweis von RESTED. */
    public String hint(CommandSender viewer, InsomniaStage stage) {
        // TIRED maps to the "hint.rested" key; every other stage uses its own lowercased name.
        String key = stage == InsomniaStage.TIRED ? "rested" : stage.name().toLowerCase(Locale.ROOT);
        return lang.plain(viewer, "hint." + key);
    }

    /** Hinterlegtes Kurzlabel einer Effekt-ID, falls vorhanden (sonst die ID selbst). */
    public String effectName(CommandSender viewer, String id) {
        String key = "effect." + id;
        String label = lang.plain(viewer, key);
        // Null, blank or the key echoed back count as missing: for id "speed", a lookup that
        // returns "effect.speed" yields "speed".
        return label == null || label.isBlank() || label.equals(key) ? id : label;
    }

    /** Verbleibender Ruhebonus für die Anzeige. */
    public String restedLeft(CommandSender viewer, long minutes) {
        // Zero and negative minutes both choose the "none" text; otherwise the count fills the
        // "minutes" placeholder.
        return minutes <= 0 ? lang.plain(viewer, "rested_left.none")
                : lang.plain(viewer, "rested_left.minutes", "minutes", minutes);
    }

    /** Lädt die Sprachdaten neu. */
    public void reload() {
        lang.reload();
    }
}
