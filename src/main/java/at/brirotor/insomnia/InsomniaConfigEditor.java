/*
 * Registers the plugin's YAML settings with the core config editor so they can be edited in-game.
 * It registers the three named config files and then all others. Each known setting path gets
 * translated label and description keys, numeric ones get slider bounds, and some paths are marked
 * as features, hidden or restart-only. Almost everything is driven by the static lists, which
 * register walks in a fixed order after the files are registered. Toggles for the entries under
 * tiers in mobs.yml and under stimulants in stimulants.yml are found at call time by reading those
 * files from the data folder.
 */
package at.brirotor.insomnia;

import Brirotor.brirotor_core._uiMethods.settings.ConfigEditorInterface;
import Brirotor.brirotor_core._uiMethods.settings.SettingPolicy;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.insomnia.service.Effect;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

final class InsomniaConfigEditor {

    /**
     * One editor setting: a config path plus an optional numeric range. A label-only entry carries
     * NaN for min, max and step.
     */
    record Entry(String path, double min, double max, double step) {

        /**
         * NaN is the marker for "no range". NaN never equals itself, so isNaN is the reliable
         * test, and a range with min 0 still counts as ranged.
         */
        boolean ranged() { return !Double.isNaN(min); }

        /**
         * Keys derive from the path, e.g. "fatigue.slowdown" gives
         * "setting.fatigue.slowdown.label", so the language files need both keys for every path.
         */
        String labelKey() { return "setting." + path + ".label"; }

        String descriptionKey() { return "setting." + path + ".desc"; }
    }

    /**
     * Labels and ranges are sent to the editor in this order. As a worked case,
     * fatigue.base_per_minute runs from 0 to 1 in steps of 0.0025, which gives 400 slider steps.
     */
    static final List<Entry> ENTRIES = List.of(
            label("fatigue.enabled"),
            label("debt_reminder.enabled"),
            range("debt_reminder.threshold", 1, 100, 1),
            range("debt_reminder.interval_minutes", 1, 1440, 1),
            range("fatigue.slowdown", 0.5, 10, 0.5),
            range("fatigue.base_per_minute", 0, 1, 0.0025),
            range("fatigue.debt_per_minute", 0, 1, 0.0025),
            range("sleep.fatigue_recovery_per_second", 0, 5, 0.05),
            range("sleep.debt_recovery_per_second", 0, 5, 0.05),
            label("sleep.cancel_vanilla_night_skip"),
            label("sleep.dialog.enabled"),
            label("sleep.dialog.day_naps"),
            label("sleep.dialog.custom_time"),
            label("sleep.acceleration.enabled"),
            range("sleep.acceleration.min_speed", 1, 100, 0.5),
            range("sleep.acceleration.max_speed", 1, 100, 0.5),
            range("sleep.acceleration.curve", 0.1, 5, 0.1),
            label("sleep.acceleration.action_bar"),
            label("sleep.wake_summary"),
            label("stimulants.enabled"),
            label("hallucinations.enabled"),
            range("hallucinations.chance_tired", 0, 1, 0.001),
            range("hallucinations.chance_exhausted", 0, 1, 0.001),
            range("hallucinations.chance_overmuedet", 0, 1, 0.001),
            range("hallucinations.chance_sleep_deprivation", 0, 1, 0.001),
            label("microsleep.enabled"),
            range("microsleep.min_fatigue", 0, 100, 0.5),
            range("microsleep.chance_per_check", 0, 1, 0.001),
            range("microsleep.cooldown_seconds", 10, 1800, 1),
            label("insomnia_mobs.enabled"),
            range("insomnia_mobs.min_fatigue", 0, 100, 0.5),
            range("insomnia_mobs.base_spawn_chance", 0, 1, 0.001),
            label("rested.enabled"),
            range("rested.duration_minutes", 5, 240, 1),
            range("rested.xp_multiplier", 1.0, 2.0, 0.01),
            label("rest.campfire.enabled"),
            range("rest.campfire.fatigue_per_second", 0, 2, 0.05),
            range("rest.campfire.min_fatigue", 0, 100, 1),
            label("player_menu.enabled"),
            label("player_menu.show_stage_to_players"),
            label("integrations.cityclaim"),
            label("integrations.bloodmoon"),
            label("sleep.enabled"),
            label("sleep.quality.enabled"),
            label("sleep.quality.cozy.enabled"),
            label("sleep.daytime.enabled"),
            label("activity.enabled"),
            label("fatigue.pause-afk.enabled"),
            label("fatigue.exclude_creative"),
            label("fatigue.exclude_spectator"),
            label("dream.enabled"),
            label("dream.quests.enabled"),
            label("dream.companions.enabled"),
            label("dream.weekly.enabled"),
            label("dream.world.dungeons_enabled"),
            label("dream.world.ambient_light"),
            label("dream.world.sky_islands.enabled"),
            label("dream.world.natural_accents.enabled"),
            label("dream.world.natural_objects.enabled"),
            label("dream.world.decorations.enabled"),
            label("menu.enabled"),
            label("admin_tools.enabled"),
            label("client_hud.enabled"),
            label("web_page.enabled"),
            label("tutorial.enabled"),
            label("rankings.enabled"),
            label("rewards.second_wind.enabled"));

    /**
     * Effect ids, each turned into a hallucinations.effects.<id> feature path in DECLARED.
     */
    static final List<String> EFFECTS = Effect.ids();

    /**
     * Paths registered as features, using the same setting.<path>.label/.desc keys as ENTRIES.
     * Several of them also appear in ENTRIES, so those receive both a label call and a feature
     * call.
     */
    static final List<String> DECLARED = Stream.concat(
            Stream.of(
                    "fatigue.exclude_creative", "fatigue.exclude_spectator",
                    "sleep.cancel_vanilla_night_skip", "sleep.wake_summary",
                    "sleep.dialog.day_naps", "sleep.dialog.custom_time",
                    "sleep.acceleration.action_bar", "player_menu.show_stage_to_players",
                    "integrations.cityclaim", "integrations.bloodmoon",
                    "dream.world.dungeons_enabled", "dream.world.ambient_light",
                    "microsleep.unannounced"),
            EFFECTS.stream().map(id -> "hallucinations.effects." + id)).toList();

    /**
     * Paths that register marks with restart activation, in addition to storage.
     */
    static final List<String> RESTART = List.of(
            "dream.world",
            "web_page",
            "tutorial");

    private InsomniaConfigEditor() {}

    /**
     * Factory for a ranged entry; the arguments are stored unchanged.
     */
    private static Entry range(String path, double min, double max, double step) {
        return new Entry(path, min, max, step);
    }

    /**
     * Factory for a label-only entry; NaN fills all three bounds so ranged() returns false.
     */
    private static Entry label(String path) {
        return new Entry(path, Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * The steps run in order: files, then labels and ranges, then features, then the toggles read
     * from disk, then hidden and activation settings. The same reload callback is handed to every
     * file registration.
     */
    static void register(Plugin plugin, // NOSONAR

                         ConfigEditorInterface editor, Lang lang, Runnable reload) {
        editor.register(plugin, "config.yml", reload);
        editor.register(plugin, "stimulants.yml", reload);
        editor.register(plugin, "mobs.yml", reload);
        // registerAll runs after the three named files; what it covers beyond them is decided by
        // the editor.
        editor.registerAll(plugin, reload);
        for (Entry entry : ENTRIES) {
            // Every entry gets a label, even when it also gets a range.
            editor.label(plugin, entry.path(), lang.ref(entry.labelKey()), lang.ref(entry.descriptionKey()));
            if (entry.ranged()) {
                editor.range(plugin, entry.path(), entry.min(), entry.max(), entry.step());
            }
        }
        for (String path : DECLARED) {
            editor.feature(plugin, path, lang.ref("setting." + path + ".label"),
                    lang.ref("setting." + path + ".desc"));
        }
        // "tiers" is read from mobs.yml and "stimulants" from stimulants.yml. Each key becomes a
        // <section>.<id>.enabled toggle that shares the generic entry_enabled and entry_desc
        // texts. Because the files are read here, ids added later only appear after the next call.
        for (String section : List.of("tiers", "stimulants")) {
            ConfigurationSection entries = YamlConfiguration
                    .loadConfiguration(new File(plugin.getDataFolder(),
                            section.equals("tiers") ? "mobs.yml" : "stimulants.yml"))
                    .getConfigurationSection(section);
            // A missing section yields null, and that section is skipped without error.
            if (entries == null) {
                continue;
            }
            // getKeys(false) lists only direct children, so an id under tiers gives
            // tiers.<id>.enabled and nothing deeper.
            for (String id : entries.getKeys(false)) {
                editor.label(plugin, section + "." + id + ".enabled",
                        lang.ref("entry_enabled"), lang.ref("entry_desc"));
            }
        }
        // This path uses its own language keys rather than the setting.<path> scheme.
        editor.label(plugin, "sleep.acceleration.daytime", lang.ref("day_clock"), lang.ref("day_clock_desc"));
        // config_version is kept out of the editor view.
        editor.hidden(plugin, "config_version");
        // storage is marked restart-only separately from the RESTART list.
        editor.activation(plugin, "storage", SettingPolicy.Activation.RESTART);
        for (String path : RESTART) {
            editor.activation(plugin, path, SettingPolicy.Activation.RESTART);
        }
    }
}
