/*
 * Loads the plugin's three YAML files, upgrades and checks the main one, and exposes each setting
 * through a typed getter with a built-in fallback. reload reads config.yml strictly over the
 * bundled defaults, runs migrate on it, loads stimulants.yml and mobs.yml, collects every
 * validation error, and throws before any field changes, so a failed reload keeps the previous
 * settings. Only after validation does it save a migrated file, taking a one-time backup on a
 * version upgrade. All getters read the swapped-in main, stimulants and mobs fields. Region flags,
 * message texts and the volume preference are bound separately after construction, and each has a
 * harmless fallback until then.
 */
package at.brirotor.insomnia.config;

import Brirotor.brirotor_core._parsersDebuggerEtc.debugger.DebugMessages;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.service.Effect;
import at.brirotor.insomnia.service.SoundCues;
import at.brirotor.insomnia.storage.StorageSettings;
import at.brirotor.insomnia.ui.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Typed view over config.yml, stimulants.yml and mobs.yml. */
public final class InsomniaConfig {

    /**
     * Source of each player's volume preference; until personalVolume installs one, every player
     * counts as 100, which is full volume.
     */
    private ToDoubleFunction<Player> volume = p -> 100d;

    private final JavaPlugin plugin;
    /**
     * Assigned only at the very end of a successful reload; null until the constructor's first
     * reload completes.
     */
    private FileConfiguration main;

    /** Installs the source of the player's volume preference (0..100). */
    public void personalVolume(ToDoubleFunction<Player> preference) { volume = preference; }

    /** The player's volume preference as a fraction between 0 and 1. */
    public float volumeFor(Player player) {
        // The preference is read on a 0..100 scale, divided by 100 and clamped: 40 gives 0.4, 150
        // gives 1.0 and -20 gives 0.0.
        return (float) Math.clamp(volume.applyAsDouble(player) / 100d, 0d, 1d);
    }
    /**
     * Set by bindMessages; while null, message returns raw keys and needs uses config paths as
     * labels.
     */
    private Messages texts;

    /** Region flags; NONE until bound. */
    private InsomniaFlags flags = InsomniaFlags.NONE;

    /**
     * Replaces the NONE placeholder, after which denied consults the bound flags.
     */
    public void bindFlags(InsomniaFlags flags) { this.flags = flags; }

    /** Is this feature denied to the player where they stand? Without bound flags, always false. */
    public boolean denied(InsomniaFlags.Key key, org.bukkit.entity.Player player) {
        // The NONE test comes first, so an unbound instance never asks the flags and never reads
        // the player's location. With flags bound, the player's current location is checked, and
        // false asks for no message to the player.
        return flags != InsomniaFlags.NONE
                && flags.denied(key, player, player.getLocation(), false);
    }

    /** Is this feature denied to the actor at the given location? */
    public boolean deniedAt(InsomniaFlags.Key key, org.bukkit.entity.Player actor,
                            org.bukkit.Location at) {
        // Checks any target location for the actor; false means the player is not told.
        return flags.denied(key, actor, at, false);
    }

    /** Is this feature denied at the given location, without an actor? */
    public boolean deniedAt(InsomniaFlags.Key key, org.bukkit.Location at) {
        // Same check with a null actor, for locations where no player is involved.
        return flags.denied(key, null, at, false);
    }

    /** Is this feature denied to the player at the given location? Tells the player. */
    public boolean deniedOrTell(InsomniaFlags.Key key,
                                org.bukkit.entity.Player player, org.bukkit.Location to) {
        // The only variant that passes true, so a denial here also reaches the player as a
        // message.
        return flags.denied(key, player, to, true);
    }
    /**
     * Replaced together with main on a successful reload; each is an empty configuration when its
     * file is missing.
     */
    private YamlConfiguration stimulants;
    private YamlConfiguration mobs;

    /**
     * Version that migrate writes; files below it go through the upgrade steps and are saved with
     * this number.
     */
    public static final int CONFIG_VERSION = 4;

    /** Version in which fatigue.slowdown arrived. */
    static final int PACE_VERSION = 3;

    /** Divisor applied to the fatigue rates of version 1 configs. */
    static final double SLOWDOWN = 4.0;
    /**
     * Old per-minute defaults after the version 1 division: 0.5 / 4.0 = 0.125 and 0.35 / 4.0 =
     * 0.0875. ratesAreOldDefaults compares against these, and baseFatiguePerMinute and
     * debtPerMinute use the same numbers as fallbacks.
     */
    static final double OLD_BASE_PER_MINUTE = 0.5 / SLOWDOWN;
    static final double OLD_DEBT_PER_MINUTE = 0.35 / SLOWDOWN;

    /** Default of the new configs. */
    public static final double DEFAULT_SLOWDOWN = 2.5;
    /**
     * Bounds of fatigue.slowdown: validate rejects values outside them, and paced clamps into
     * them.
     */
    public static final double MIN_SLOWDOWN = 0.5;
    public static final double MAX_SLOWDOWN = 10.0;

    /** Backup of the config before the upgrade, next to config.yml. */
    static final String PACE_BACKUP = "config.yml.before-0.33.0";

    /**
     * The two secondary files are copied from the jar only when absent, and before reload so a
     * fresh install finds them. config.yml is not copied here; reload works against the bundled
     * defaults when it is missing. A reload error propagates out of the constructor.
     */
    public InsomniaConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        ensureResource("stimulants.yml");
        ensureResource("mobs.yml");
        reload();
    }

    /**
     * Everything is loaded and validated in local variables, and the fields are assigned only at
     * the end. An IllegalArgumentException from strictLoad or from validation therefore leaves the
     * active settings untouched.
     */
    public void reload() {
        File file = new File(this.plugin.getDataFolder(), "config.yml");
        YamlConfiguration candidate = strictLoad(file);
        // With defaults attached, plain getters on candidate fall back to the shipped values for
        // keys the user's file lacks.
        YamlConfiguration defaults = this.bundledDefaults();
        if (defaults != null) candidate.setDefaults(defaults);
        // Read before migrate rewrites config_version; a file without the key counts as version 1.
        int fileVersion = candidate.getInt("config_version", 1);
        // A pace upgrade needs an existing file. A missing config.yml is still migrated and saved,
        // but gets no backup and no upgrade announcement.
        boolean paceUpgrade = file.isFile() && fileVersion < CONFIG_VERSION;
        java.util.List<String> keptOn = new java.util.ArrayList<>();
        // migrate changes candidate only in memory; keptOn collects the hard effects left on, for
        // the announcement.
        boolean migrated = migrate(candidate, keptOn);

        YamlConfiguration newStimulants = strictLoad(new File(this.plugin.getDataFolder(), "stimulants.yml"));
        YamlConfiguration newMobs = strictLoad(new File(this.plugin.getDataFolder(), "mobs.yml"));
        // The item-registry checks in validate run only when a server is present. Without one,
        // reward materials are checked by name and count only.
        java.util.List<String> errors = validate(
                candidate, plugin.getServer() != null);
        // Errors from all three files go into one list, prefixed with the file name for the
        // secondary files. They are reported together as a single semicolon-joined message.
        validateFiniteNumbers(newStimulants, "stimulants.yml: ", errors);
        validateFiniteNumbers(newMobs, "mobs.yml: ", errors);
        if (!errors.isEmpty())
            throw new IllegalArgumentException(String.join("; ", errors));

        // Saving comes after validation, so an invalid file is never rewritten. A failed save is
        // only logged, and the reload continues with the migrated settings in memory.
        if (migrated) {
            try {
                // The backup must come before save, because it copies the file as it was on disk
                // before the migration overwrites it.
                if (paceUpgrade) backupBeforePace(file);
                candidate.save(file);
                DebugMessages.mid("[BrirotorInsomnia/InsomniaConfig] configuration updated to version 4.");
                // The slowdown announcement is only for files older than PACE_VERSION, that is
                // version 1 or 2; a version 3 file already has the pace change.
                if (paceUpgrade && fileVersion < PACE_VERSION) {
                    this.plugin.getLogger().info(paceUpgradeLine(
                            candidate.getDouble("fatigue.slowdown", DEFAULT_SLOWDOWN)));
                }
                // The effects announcement covers every upgraded file below version 4 and names
                // the keptOn effects.
                if (paceUpgrade && fileVersion < 4) {
                    this.plugin.getLogger().info(effectsUpgradeLine(keptOn));
                }
            } catch (IOException exception) {
                DebugMessages.high("[BrirotorInsomnia/InsomniaConfig] Could not save the migrated configuration: "
                            + exception.getMessage());
            }
        }
        // Refreshes the plugin's own FileConfiguration from disk now that the migrated file may
        // have been written; the typed getters still read candidate, not that copy.
        this.plugin.reloadConfig();
        this.main = candidate;
        this.stimulants = newStimulants;
        this.mobs = newMobs;
    }

    /** Loads a YAML file strictly; a missing file gives an empty configuration, errors name the file. */
    private static YamlConfiguration strictLoad(File file) {
        // A missing file gives an empty YamlConfiguration, so absent stimulants.yml or mobs.yml
        // act as having no entries.
        YamlConfiguration yaml = new YamlConfiguration();
        if (!file.isFile()) return yaml;
        try {
            // Both failure kinds become an IllegalArgumentException that names the file, and
            // reload passes it on unchanged to its caller.
            yaml.load(file);
        } catch (InvalidConfigurationException exception) {
            throw new IllegalArgumentException(file.getName() + " has a YAML error at "
                    + YamlCheck.describe(exception));
        } catch (IOException exception) {
            throw new IllegalArgumentException(file.getName() + " cannot be read: "
                    + firstLine(exception.getMessage()));
        }
        return yaml;
    }

    /**
     * Keeps only the first line of an exception message so the combined error stays on one line:
     * "denied\ndetails" becomes "denied", and a null message becomes "unknown error".
     */
    private static String firstLine(String text) {
        if (text == null) return "unknown error";
        int newline = text.indexOf('\n');
        return newline < 0 ? text : text.substring(0, newline);
    }

    private YamlConfiguration bundledDefaults() {
        // getResource yields null when the jar holds no config.yml; reload then runs without
        // defaults.
        InputStream stream = this.plugin.getResource("config.yml");
        if (stream == null) return null;
        return YamlConfiguration.loadConfiguration(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /** Carries older config files along with new keys. */
    static boolean migrate(ConfigurationSection config) {
        // Convenience overload that discards the list of kept effects.
        return migrate(config, new java.util.ArrayList<>());
    }

    /**
     * Carries older config files along with new keys. The list collects the ids of the hard
     * effects that were given an own weight before and stay switched on, for the upgrade
     * announcement.
     */
    static boolean migrate(ConfigurationSection config, java.util.List<String> keptOn) {
        // The debt_reminder keys are added on every run, even for current versions, so such a file
        // can still report a change and be saved. contains with true ignores the bundled defaults,
        // so only keys missing from the user's own file are written.
        boolean changed = false;
        for (Map.Entry<String, Object> entry : Map.<String, Object>of(
                "debt_reminder.enabled", true,
                "debt_reminder.threshold", 50.0,
                "debt_reminder.interval_minutes", 15).entrySet()) {
            if (!config.contains(entry.getKey(), true)) {
                config.set(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        int version = config.getInt("config_version", 1);
        // Current or newer files skip all version steps and only report whether debt_reminder keys
        // were added.
        if (version >= CONFIG_VERSION) return changed;

        // Version 1 files used rates four times higher, so dividing by SLOWDOWN scales them down:
        // 0.5 becomes 0.125. Only keys the user actually set are touched.
        if (version < 2) {
            for (String key : java.util.List.of("fatigue.base_per_minute", "fatigue.debt_per_minute")) {
                if (config.isSet(key)) config.set(key, config.getDouble(key) / SLOWDOWN);
            }
        }
        // A file that already has fatigue.slowdown keeps it. Otherwise, rates unset or equal to
        // the old defaults get DEFAULT_SLOWDOWN of 2.5, and custom rates get 1.0 so their pace
        // stays the same. Example: version 1 rates 0.5 and 0.35 become 0.125 and 0.0875, match the
        // old defaults and receive 2.5.
        if (!config.contains("fatigue.slowdown", true)) {
            config.set("fatigue.slowdown",
                    ratesAreOldDefaults(config) ? DEFAULT_SLOWDOWN : 1.0);
        }
        if (version < 4) calmEffects(config, keptOn);
        // Returns true for any version step, even if no value changed, so every older file is
        // saved with the new number.
        config.set("config_version", CONFIG_VERSION);
        return true;
    }

    /**
     * Switches the hard effects off unless they were given an own weight and are not switched
     * off. Adds missing effect switches and weights, the microsleep warning switch and second
     * wind; a missing microsleep maximum or one of 4 seconds becomes 2.
     */
    static void calmEffects(ConfigurationSection config, java.util.List<String> keptOn) {
        // An effect stays on only if the user set a numeric weight other than the shipped default
        // and did not switch it off. A weight equal to the default, a non-numeric weight or no
        // weight sets the switch to false.
        for (Effect effect : Effect.HARD) {
            String weight = "hallucinations.weights." + effect.id();
            boolean ownWeight = config.isSet(weight)
                    && config.get(weight) instanceof Number number
                    && number.intValue() != effect.defaultWeight();
            String path = "hallucinations.effects." + effect.id();
            // The switch counts as on when unset or not a Boolean; only an explicit false keeps it
            // off.
            boolean on = !config.isSet(path)
                    || !(config.get(path) instanceof Boolean flag) || flag;
            if (ownWeight && on) keptOn.add(effect.id());
            config.set(path, ownWeight && on);
        }
        // Fills gaps for every non-legacy effect without overwriting existing entries. Hard
        // effects already got an explicit switch in the loop above, so only their weights can be
        // added here.
        for (Effect effect : Effect.values()) {
            if (effect.legacy()) continue;
            if (!config.isSet("hallucinations.effects." + effect.id())) {
                config.set("hallucinations.effects." + effect.id(), true);
            }
            if (!config.isSet("hallucinations.weights." + effect.id())) {
                config.set("hallucinations.weights." + effect.id(), effect.defaultWeight());
            }
        }
        if (!config.isSet("hallucinations.chance_tired")) {
            config.set("hallucinations.chance_tired", 0.03);
        }
        if (!config.isSet("microsleep.unannounced")) {
            config.set("microsleep.unannounced", false);
        }
        // By precedence this reads "unset, or a number equal to 4": an unset maximum or the old 4
        // becomes 2, and any other value stays. The minimum is then lowered to 2 if above it, so
        // min 3 and max 4 become 2 and 2, and the max >= min check in validate still holds.
        if (!config.isSet("microsleep.duration_max_seconds")
                || config.get("microsleep.duration_max_seconds") instanceof Number number
                && number.intValue() == 4) {
            config.set("microsleep.duration_max_seconds", 2);
            if (config.isSet("microsleep.duration_min_seconds")
                    && config.getInt("microsleep.duration_min_seconds") > 2) {
                config.set("microsleep.duration_min_seconds", 2);
            }
        }
        if (!config.isSet("rewards.second_wind.enabled")) {
            config.set("rewards.second_wind.enabled", true);
        }
    }

    /** Upgrade announcement of the calmer effect defaults. */
    static String effectsUpgradeLine(java.util.List<String> keptOn) {
        // The base text always appears; the kept-on effects and the backup location are appended
        // to it.
        String line = "Hallucinations: the hard effects of 0.32.0 (blindness, darkness, sight loss, "
                + "creeper hiss, zombie steps) are now off and the microsleep warns first. "
                + "Switch them back on under hallucinations.effects and with microsleep.unannounced: true.";
        if (!keptOn.isEmpty()) {
            line += " Kept on because you gave them an own weight: "
                    + String.join(", ", keptOn) + ".";
        }
        return line + " The previous config.yml is in " + PACE_BACKUP + ".";
    }

    /** Are both fatigue rates still unset or at the old defaults? */
    static boolean ratesAreOldDefaults(ConfigurationSection config) {
        // Both rates must match; one custom rate is enough for migrate to choose 1.0.
        return holdsOrUnset(config, "fatigue.base_per_minute", OLD_BASE_PER_MINUTE)
                && holdsOrUnset(config, "fatigue.debt_per_minute", OLD_DEBT_PER_MINUTE);
    }

    /** A rate counts as a default if unset or the old default. */
    private static boolean holdsOrUnset(ConfigurationSection config, String key, double old) {
        // An unset key counts as default. A set value must be a number within 1e-9 of the old
        // default, which absorbs rounding from the division in migrate. A non-numeric value counts
        // as custom.
        if (!config.contains(key, true)) return true;
        return config.get(key) instanceof Number number
                && Math.abs(number.doubleValue() - old) < 1e-9;
    }

    /** Upgrade announcement for the new fatigue pace. */
    static String paceUpgradeLine(double slowdown) {
        // Exact comparison works because migrate itself writes DEFAULT_SLOWDOWN; a user value such
        // as 2.50001 gets the second text.
        return slowdown == DEFAULT_SLOWDOWN
                ? "Fatigue pace: fatigue.slowdown is now " + DEFAULT_SLOWDOWN
                        + ", players get tired " + DEFAULT_SLOWDOWN
                        + " times slower than before. Set it to 1.0 for the old pace."
                        + " The previous config.yml is in " + PACE_BACKUP + "."
                : "Fatigue pace: your own fatigue rates stay as they are (fatigue.slowdown: "
                        + slowdown + "). Set it to " + DEFAULT_SLOWDOWN + " for the new default pace."
                        + " The previous config.yml is in " + PACE_BACKUP + ".";
    }

    /** Copies config.yml aside once, before the migrated config is written. */
    private static void backupBeforePace(File file) throws IOException {
        // The backup name is fixed and the copy is skipped if that file exists, so a later upgrade
        // never overwrites the first backup.
        Path backup = file.toPath().resolveSibling(PACE_BACKUP);
        if (!Files.exists(backup)) {
            Files.copy(file.toPath(), backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Divides a rate by the clamped slowdown; a non-finite slowdown leaves the rate as is. */
    public static double paced(double raw, double slowdown) {
        // Slowdown is clamped to 0.5..10 before dividing: paced(0.5, 2.5) = 0.2, paced(0.5, 20) =
        // 0.05 and paced(0.5, 0.1) = 1.0. NaN or infinity leaves 0.5 as is.
        double factor = Double.isFinite(slowdown) ? Math.max(MIN_SLOWDOWN, Math.min(MAX_SLOWDOWN, slowdown)) : 1.0;
        return raw / factor;
    }

    private void ensureResource(String name) {
        File target = new File(this.plugin.getDataFolder(), name);
        // saveResource with false does not replace a file the user already has; the exists check
        // skips the call entirely.
        if (!target.exists()) this.plugin.saveResource(name, false);
    }

    static java.util.List<String> validate(ConfigurationSection config) {
        // Overload without a server: the item checks on reward materials are skipped.
        return validate(config, false);
    }

    private static java.util.List<String> validate(ConfigurationSection config,
                                                   boolean itemRegistryAvailable) {
        java.util.List<String> errors = new java.util.ArrayList<>();
        // Every number anywhere in the file, including inside lists and nested maps, must be
        // finite; NaN or infinity is reported with its full key path.
        validateFiniteNumbers(config, "", errors);
        for (String ending : java.util.List.of("guardian", "wanderer", "liberator", "sovereign")) {
            String key = "dream.quests.rewards." + ending;
            if (!config.contains(key)) continue;
            java.util.List<String> rewards = config.getStringList(key);
            // Only endings present in the config are checked, and each present list must hold 1 to
            // 36 entries.
            if (rewards.isEmpty() || rewards.size() > 36) {
                errors.add(key + " must contain 1..36 rewards");
            }
            for (String spec : rewards) {
                // Entries read material[:count], and split with -1 keeps empty trailing parts.
                // "diamond:3" gives DIAMOND and 3, and "stone" gives count 1. "stone:" fails
                // parseInt, and "stone:1:2" has three parts and is rejected. Counts must be 1..99,
                // and with a server they may not exceed the item's stack size.
                String[] parts = spec.split(":", -1);
                try {
                    org.bukkit.Material material = org.bukkit.Material.valueOf(
                            parts[0].trim().toUpperCase(java.util.Locale.ROOT));
                    int count = parts.length == 1 ? 1 : Integer.parseInt(parts[1].trim());
                    if (parts.length > 2 || count < 1 || count > 99
                            || material == org.bukkit.Material.AIR
                            || (itemRegistryAvailable
                            && (!material.isItem() || count > material.getMaxStackSize()))) {
                        errors.add(key + ": invalid reward " + spec);
                    }
                } catch (IllegalArgumentException exception) {
                    // Covers both an unknown material from valueOf and a malformed count, since
                    // NumberFormatException is an IllegalArgumentException.
                    errors.add(key + ": invalid reward " + spec);
                }
            }
        }
        for (String key : java.util.List.of("debt_reminder.threshold", "debt_reminder.interval_minutes")) {
            // Missing values take the shipped 50 and 15. A key that is present but not numeric is
            // flagged separately, because getDouble alone would quietly fall back. The allowed
            // range is 1..100 for the threshold and 1..1440 minutes for the interval.
            double value = config.getDouble(key, key.endsWith("threshold") ? 50.0 : 15.0);
            double max = key.endsWith("threshold") ? 100.0 : 1440.0;
            if ((config.contains(key) && !isNumber(config, key)) || !Double.isFinite(value)
                    || value < 1.0 || value > max) {
                errors.add(key + " must be a finite number between 1 and " + max);
            }
        }
        if (config.contains("debt_reminder.enabled")
                && !config.isBoolean("debt_reminder.enabled")) {
            errors.add("debt_reminder.enabled must be a boolean");
        }
        // stageThresholds drops non-numeric entries, so a list with one text entry shrinks to
        // three values and fails the size check. The negated comparisons also reject NaN, which
        // fails every < test. Both 20, 40, 40, 80 and 20, NaN, 60, 80 fail.
        java.util.List<Double> stages = stageThresholds(config);
        if (stages.size() != 4 || stages.get(0) < 0.0 || stages.get(3) > 100.0
                || !(stages.get(0) < stages.get(1)) || !(stages.get(1) < stages.get(2))
                || !(stages.get(2) < stages.get(3))) {
            errors.add("fatigue.stages must contain four ascending values between 0 and 100");
        }
        atLeast(errors, config, "fatigue.update_interval_ticks", 20.0);
        atLeast(errors, config, "fatigue.base_per_minute", 0.0);
        atLeast(errors, config, "fatigue.debt_per_minute", 0.0);
        // The same 0.5..10 range that paced clamps to, but here a value outside it is an error
        // rather than a quiet clamp.
        if (config.isSet("fatigue.slowdown")
                && (!isNumber(config, "fatigue.slowdown")
                || config.getDouble("fatigue.slowdown") < MIN_SLOWDOWN
                || config.getDouble("fatigue.slowdown") > MAX_SLOWDOWN)) {
            errors.add("fatigue.slowdown must be a number between "
                    + format(MIN_SLOWDOWN) + " and " + format(MAX_SLOWDOWN));
        }
        if (config.isSet("fatigue.pause-afk.threshold_seconds")
                && (!isNumber(config, "fatigue.pause-afk.threshold_seconds")
                || config.getDouble("fatigue.pause-afk.threshold_seconds") < 60.0)) {
            errors.add("fatigue.pause-afk.threshold_seconds must be a number >= 60");
        }
        atLeast(errors, config, "insomnia_mobs.shards_per_window", 0.0);
        positive(errors, config, "insomnia_mobs.shard_window_seconds");
        atLeast(errors, config, "insomnia_mobs.shard_diminishing_after", 0.0);
        atLeast(errors, config, "sleep.fatigue_recovery_per_second", 0.0);
        atLeast(errors, config, "sleep.debt_recovery_per_second", 0.0);
        for (String key : java.util.List.of("fatigue.dirty_flush_seconds",
                "activity.mining_window_seconds", "activity.combat_window_seconds",
                "activity.boss_window_seconds", "sleep.falling_asleep_seconds",
                "sleep.light_sleep_seconds", "sleep.deep_sleep_seconds",
                "sleep.quality_recheck_seconds", "hallucinations.check_interval_seconds",
                "hallucinations.sight_loss_seconds", "microsleep.check_interval_seconds",
                "microsleep.duration_min_seconds", "insomnia_mobs.check_interval_seconds",
                "insomnia_mobs.lifetime_seconds", "insomnia_mobs.min_spawn_distance",
                "rested.duration_minutes")) {
            positive(errors, config, key);
        }
        atLeast(errors, config, "microsleep.cooldown_seconds", 0.0);
        // Compared as integers, with defaults applied; calmEffects lowers the minimum so that
        // migrated files pass this check.
        if (config.getInt("microsleep.duration_max_seconds")
                < config.getInt("microsleep.duration_min_seconds")) {
            errors.add("microsleep.duration_max_seconds must be >= duration_min_seconds");
        }
        if (config.getInt("insomnia_mobs.max_spawn_distance")
                < config.getInt("insomnia_mobs.min_spawn_distance")) {
            errors.add("insomnia_mobs.max_spawn_distance must be >= min_spawn_distance");
        }
        for (String key : java.util.List.of("hallucinations.chance_tired",
                "hallucinations.chance_exhausted", "hallucinations.chance_overmuedet",
                "hallucinations.chance_sleep_deprivation", "microsleep.chance_per_check",
                "insomnia_mobs.base_spawn_chance", "rested.hunger_reduction")) {
            probability(errors, config, key);
        }
        // StorageSettings validates its own keys, and its messages join the same list.
        errors.addAll(StorageSettings.validate(config));
        // Both are read with getDouble and no separate type check, and must lie on the 0..100
        // fatigue scale.
        for (String key : java.util.List.of("microsleep.min_fatigue", "insomnia_mobs.min_fatigue")) {
            double value = config.getDouble(key);
            if (value < 0.0 || value > 100.0) {
                errors.add(key + " must be between 0 and 100");
            }
        }
        atLeast(errors, config, "insomnia_mobs.max_per_player", 0.0);
        atLeast(errors, config, "insomnia_mobs.max_global", 0.0);
        atLeast(errors, config, "rested.xp_multiplier", 0.0);
        atLeast(errors, config, "rested.regeneration_per_5_seconds", 0.0);
        // The same 1..8 range that campfireRadius clamps to; the fallback 3 lies inside it.
        int restRadius = config.getInt("rest.campfire.radius", 3);
        if (restRadius < 1 || restRadius > 8) errors.add("rest.campfire.radius must be 1..8");
        atLeast(errors, config, "rest.campfire.settle_seconds", 0.0);
        atLeast(errors, config, "rest.campfire.fatigue_per_second", 0.0);
        double restFloor = config.getDouble("rest.campfire.min_fatigue", 30.0);
        if (restFloor < 0 || restFloor > 100) errors.add("rest.campfire.min_fatigue must be between 0 and 100");
        if (config.getDouble("dream.entry.minimum_fatigue", 40.0) < 0
                || config.getDouble("dream.entry.minimum_fatigue", 40.0) > 100) {
            errors.add("dream.entry.minimum_fatigue must be between 0 and 100");
        }
        positive(errors, config, "dream.duration.minimum_minutes");
        positive(errors, config, "dream.duration.maximum_minutes");
        if (config.getInt("dream.duration.maximum_minutes", 20)
                < config.getInt("dream.duration.minimum_minutes", 5)) {
            errors.add("dream.duration.maximum_minutes must be >= minimum_minutes");
        }
        positive(errors, config, "dream.entry.cooldown_seconds");
        int density = config.getInt("dream.world.decoration_density", 100);
        if (density < 0 || density > 100) errors.add("dream.world.decoration_density must be 0..100");
        for (String key : java.util.List.of("sky_island_density", "natural_accent_density",
                "natural_object_density")) {
            int value = config.getInt("dream.world." + key,
                    key.equals("sky_island_density") ? 100 : 65);
            if (value < 0 || value > 100) errors.add("dream.world." + key + " must be 0..100");
        }
        int delay = config.getInt("dream.towers.transition_millis", 750);
        if (delay < 0 || delay > 3000) errors.add("dream.towers.transition_millis must be 0..3000");
        int cooldown = config.getInt("dream.towers.cooldown_seconds", 3);
        if (cooldown < 1 || cooldown > 60) errors.add("dream.towers.cooldown_seconds must be 1..60");
        // Checked only when set; every listed warning time must be positive.
        if (config.isSet("dream.deadline.warning_seconds")
                && config.getIntegerList("dream.deadline.warning_seconds").stream()
                .anyMatch(value -> value <= 0)) {
            errors.add("dream.deadline.warning_seconds entries must be > 0");
        }
        if (config.isSet("dream.nightmare.wave_mobs")) {
            if (config.getIntegerList("dream.nightmare.wave_mobs").stream()
                    .anyMatch(value -> value < 1 || value > 32)) {
                errors.add("dream.nightmare.wave_mobs entries must be between 1 and 32");
            }
        }
        // This size check runs even when the key is unset; at most five waves are accepted.
        if (config.getIntegerList("dream.nightmare.wave_mobs").size() > 5) {
            errors.add("dream.nightmare.wave_mobs must contain at most five waves");
        }
        // The dream needs a window between entry and maximum fatigue: maximum 80 over minimum 40
        // passes, and equal values fail.
        if (config.getDouble("dream.duration.maximum_fatigue", 80.0)
                <= config.getDouble("dream.entry.minimum_fatigue", 40.0)) {
            errors.add("dream.duration.maximum_fatigue must be greater than dream.entry.minimum_fatigue");
        }
        for (String preset : at.brirotor.insomnia.sleep.SleepPreferences.PRESETS) {
            String key = "sleep.dialog.presets." + preset;
            if (!config.isSet(key)) continue;
            String value = config.getString(key, "");
            // A blank preset is allowed because it hides the preset. Any other value must parse,
            // and parseClock signals failure with a negative result.
            if (value != null && !value.isBlank()
                    && at.brirotor.insomnia.sleep.WakeTimes.parseClock(value) < 0) {
                errors.add(key + " must be a clock time hh:mm (00:00-23:59) or '' to hide it");
            }
        }
        for (String key : java.util.List.of("sleep.acceleration.min_speed", "sleep.acceleration.max_speed")) {
            if (config.isSet(key) && (!isNumber(config, key)
                    || config.getDouble(key) < 1.0 || config.getDouble(key) > 100.0)) {
                errors.add(key + " must be a number between 1 and 100");
            }
        }
        // Each side falls back to its getter default, 2 and 10, so setting only max_speed to 1.5
        // fails against the default minimum of 2.
        if (config.getDouble("sleep.acceleration.max_speed", 10.0)
                < config.getDouble("sleep.acceleration.min_speed", 2.0)) {
            errors.add("sleep.acceleration.max_speed must be >= min_speed");
        }
        if (config.isSet("sleep.acceleration.curve")
                && (!isNumber(config, "sleep.acceleration.curve")
                || config.getDouble("sleep.acceleration.curve") < 0.1
                || config.getDouble("sleep.acceleration.curve") > 5.0)) {
            errors.add("sleep.acceleration.curve must be a number between 0.1 and 5");
        }
        return errors;
    }

    private static void validateFiniteNumbers(
            ConfigurationSection config, String prefix, java.util.List<String> errors) {
        // getValues(true) lists key paths at every depth, so the prefix plus the path names the
        // offending entry exactly.
        config.getValues(true).forEach((key, value) ->
                validateFiniteValue(prefix + key, value, errors));
    }

    private static void validateFiniteValue(
            String key, Object value, java.util.List<String> errors) {
        // Recurses through lists and maps and names list items by index: a NaN in the second stage
        // is reported as fatigue.stages[1] = NaN.
        if (value instanceof Number number && !Double.isFinite(number.doubleValue())) {
            errors.add(key + " = " + number);
        } else if (value instanceof java.util.List<?> values) {
            for (int i = 0; i < values.size(); i++) {
                validateFiniteValue(key + "[" + i + "]", values.get(i), errors);
            }
        } else if (value instanceof java.util.Map<?, ?> map) {
            map.forEach((name, entry) -> validateFiniteValue(
                    key + "." + name, entry, errors));
        }
    }

    private static void atLeast(
            java.util.List<String> errors, ConfigurationSection config, String key, double min) {
        // An unset key passes, leaving the getter's fallback in force. A set value must be numeric
        // and at least min: update_interval_ticks 10 fails the minimum of 20.
        if (!config.isSet(key)) return;
        if (!isNumber(config, key) || config.getDouble(key) < min) {
            errors.add(key + " must be a number >= " + format(min));
        }
    }

    private static void positive(
            java.util.List<String> errors, ConfigurationSection config, String key) {
        if (!config.isSet(key)) return;
        // Strictly above zero; a value of 0 is reported like a negative one.
        if (!isNumber(config, key) || config.getDouble(key) <= 0) {
            errors.add(key + " must be a number > 0");
        }
    }

    private static void probability(
            java.util.List<String> errors, ConfigurationSection config, String key) {
        if (!config.isSet(key)) return;
        // Inclusive 0..1 range; a text value fails the isNumber test even though getDouble has
        // already run.
        double value = config.getDouble(key);
        if (!isNumber(config, key) || value < 0 || value > 1) {
            errors.add(key + " must be between 0 and 1");
        }
    }

    private static boolean isNumber(ConfigurationSection config, String key) {
        return config.get(key) instanceof Number;
    }

    private static String format(double value) {
        // Whole numbers print without a fraction, so 20.0 gives "20" and 0.5 gives "0.5", and
        // messages read ">= 20".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    public boolean fatigueEnabled() { return this.main.getBoolean("fatigue.enabled", true); }

    public boolean debtReminderEnabled() { return this.main.getBoolean("debt_reminder.enabled", true); }

    public double debtReminderThreshold() { return this.main.getDouble("debt_reminder.threshold", 50); }

    public long debtReminderIntervalMillis() {
        // Minutes are converted to milliseconds through a double, so fractions work: 15 gives
        // 900000, 0.5 gives 30000.
        return (long) (this.main.getDouble("debt_reminder.interval_minutes", 15) * 60_000L);
    }
    public long fatigueUpdateIntervalTicks() { return this.main.getLong("fatigue.update_interval_ticks", 100L); }
    /**
     * Returns the stored value unclamped; only paced applies the 0.5..10 bounds.
     */
    public double slowdown() { return this.main.getDouble("fatigue.slowdown", DEFAULT_SLOWDOWN); }
    /**
     * The raw rates are divided by the slowdown on each call: 0.125 with slowdown 2.5 gives an
     * effective 0.05 per minute.
     */
    public double baseFatiguePerMinute() { return paced(this.main.getDouble("fatigue.base_per_minute", OLD_BASE_PER_MINUTE), slowdown()); }
    public double debtPerMinute() { return paced(this.main.getDouble("fatigue.debt_per_minute", OLD_DEBT_PER_MINUTE), slowdown()); }
    public boolean excludeCreative() { return this.main.getBoolean("fatigue.exclude_creative", true); }
    public boolean excludeSpectator() { return this.main.getBoolean("fatigue.exclude_spectator", true); }
    public boolean localAfkPauseEnabled() { return this.main.getBoolean("fatigue.pause-afk.enabled", true); }

    public int localAfkThresholdSeconds() { return this.main.getInt("fatigue.pause-afk.threshold_seconds", 300); }

    /**
     * Multiplies as long, so 300 seconds gives 300000 ms with no int overflow.
     */
    public long localAfkThresholdMillis() { return localAfkThresholdSeconds() * 1000L; }
    public long dirtyFlushSeconds() { return this.main.getLong("fatigue.dirty_flush_seconds", 300L); }
    public java.util.List<Double> stageThresholds() { return stageThresholds(this.main); }

    private static java.util.List<Double> stageThresholds(ConfigurationSection config) {
        // A missing key gives 20, 40, 60, 80; entries that are not numbers are skipped here, and
        // validate reports the shortened list.
        java.util.List<?> raw = config.getList("fatigue.stages", java.util.List.of(20.0, 40.0, 60.0, 80.0));
        java.util.List<Double> out = new java.util.ArrayList<>();
        for (Object value : raw) if (value instanceof Number number) out.add(number.doubleValue());
        return out;
    }

    public boolean activityEnabled() { return this.main.getBoolean("activity.enabled", true); }

    public double activity(String key, double fallback) {
        // With activity tracking off, every key except normal resolves to the normal multiplier,
        // activity.normal or 1.0, and the caller's fallback is ignored. The recursion stops
        // because normal is never redirected.
        if (!activityEnabled() && !key.equals("normal")) return activity("normal", 1.0);
        return this.main.getDouble("activity." + key, fallback);
    }
    /**
     * Seconds times 1000 as longs; the defaults give 8000, 20000 and 30000 ms.
     */
    public long miningWindowMillis() { return this.main.getLong("activity.mining_window_seconds", 8L) * 1000L; }
    public long combatWindowMillis() { return this.main.getLong("activity.combat_window_seconds", 20L) * 1000L; }
    public long bossWindowMillis() { return this.main.getLong("activity.boss_window_seconds", 30L) * 1000L; }
    public java.util.List<String> bossTypes() { return this.main.getStringList("activity.boss_types"); }

    public long fallingAsleepMillis() { return this.main.getLong("sleep.falling_asleep_seconds", 10L) * 1000L; }
    public long lightSleepMillis() { return this.main.getLong("sleep.light_sleep_seconds", 20L) * 1000L; }
    public long deepSleepMillis() { return this.main.getLong("sleep.deep_sleep_seconds", 30L) * 1000L; }
    public double sleepRecoveryPerSecond() { return this.main.getDouble("sleep.fatigue_recovery_per_second", 1.0); }
    public double debtRecoveryPerSecond() { return this.main.getDouble("sleep.debt_recovery_per_second", 0.5); }
    public long qualityRecheckMillis() { return this.main.getLong("sleep.quality_recheck_seconds", 10L) * 1000L; }

    public boolean sleepEnabled() { return this.main.getBoolean("sleep.enabled", true); }
    /**
     * The vanilla night skip is cancelled only when sleep handling is on and this option, which
     * defaults to false, is explicitly enabled.
     */
    public boolean cancelVanillaNightSkip() {
        return sleepEnabled() && this.main.getBoolean("sleep.cancel_vanilla_night_skip", false);
    }
    public double sleepQuality(String key, double fallback) { return this.main.getDouble("sleep.quality." + key, fallback); }

    public boolean sleepQualityEnabled() { return this.main.getBoolean("sleep.quality.enabled", true); }

    public boolean cozyEnabled() {
        return sleepQualityEnabled() && this.main.getBoolean("sleep.quality.cozy.enabled", true);
    }

    public double cozyPerFurnishing() {
        // Zero when cozy bonuses or sleep quality as a whole are off; otherwise
        // sleep.quality.cozy_per_furnishing with fallback 0.04.
        return cozyEnabled() ? sleepQuality("cozy_per_furnishing", 0.04) : 0;
    }

    public boolean sleepDialogEnabled() {
        return sleepEnabled() && this.main.getBoolean("sleep.dialog.enabled", true);
    }

    public boolean sleepDialogDayNaps() {
        return this.main.getBoolean("sleep.dialog.day_naps", true);
    }

    /** Whether the sleep dialog offers a custom wake time. */
    public boolean sleepDialogCustomTime() {
        return this.main.getBoolean("sleep.dialog.custom_time", true);
    }

    /** Shipped default wake time per preset; an empty value hides the preset. */
    public static final Map<String, String> PRESET_DEFAULTS = Map.of(
            "morning", "06:00", "noon", "12:00", "evening", "18:00", "night", "22:00");

    /** The old shipped yawn key, ignored as a legacy yawn override. */
    static final String OLD_YAWN_KEY = "brirotor:insomnia.yawn";
    /** Message key telling which setting a feature needs. */
    public static final String NEEDS = "feature_needs";

    /** Clock target of a preset, or a negative value if it is hidden or invalid. */
    public int sleepPreset(String id) {
        // A missing preset key falls back to its PRESET_DEFAULTS entry, and an unknown id to an
        // empty string; either way, the result goes through parseClock like a configured value.
        return at.brirotor.insomnia.sleep.WakeTimes.parseClock(
                this.main.getString("sleep.dialog.presets." + id,
                        PRESET_DEFAULTS.getOrDefault(id, "")));
    }

    /** Whether sleep may also be accelerated during the day. */
    public boolean accelerateDaytime() {
        return this.main.getBoolean("sleep.acceleration.daytime", false);
    }

    /** Is sleep acceleration switched on at all (and sleep in general)? */
    public boolean accelerationEnabled() {
        return sleepEnabled() && this.main.getBoolean("sleep.acceleration.enabled", true);
    }

    public double accelerationMinSpeed() {
        return this.main.getDouble("sleep.acceleration.min_speed", 2.0);
    }

    public double accelerationMaxSpeed() {
        return this.main.getDouble("sleep.acceleration.max_speed", 10.0);
    }

    public double accelerationCurve() {
        return this.main.getDouble("sleep.acceleration.curve", 1.0);
    }

    /** Worlds with accelerated sleep. */
    public java.util.List<String> accelerationWorlds() {
        return this.main.getStringList("sleep.acceleration.worlds");
    }

    public boolean accelerationActionBar() {
        return this.main.getBoolean("sleep.acceleration.action_bar", true);
    }
    public boolean wakeSummary() { return sleepEnabled() && this.main.getBoolean("sleep.wake_summary", true); }

    public boolean stimulantsEnabled() { return this.main.getBoolean("stimulants.enabled", true); }
    public ConfigurationSection stimulants() { return this.stimulants.getConfigurationSection("stimulants"); }
    public boolean hallucinationsEnabled() { return this.main.getBoolean("hallucinations.enabled", true); }
    public long hallucinationCheckMillis() { return this.main.getLong("hallucinations.check_interval_seconds", 10L) * 1000L; }
    public double hallucinationChance(String key, double fallback) { return this.main.getDouble("hallucinations." + key, fallback); }

    /** Falls back to the effect's shipped default; unknown keys count as switched on. */
    public boolean hallucinationEffectEnabled(String key) {
        // When the key is unset, a known effect uses its shipped switch and an unknown key counts
        // as on.
        boolean shipped = Effect.of(key).map(Effect::defaultOn).orElse(true);
        return this.main.getBoolean("hallucinations.effects." + key, shipped);
    }

    /**
     * A single sound cue incl. volume and pitch, or null for an unknown id. A missing key means
     * the shipped cue; for the yawn a custom legacy sound still counts.
     */
    public SoundCues.Cue cue(String id) {
        // An id not found in SoundCues.DEFAULTS yields null, which callers must handle.
        SoundCues.Cue def = SoundCues.DEFAULTS.get(id);
        if (def == null) return null;
        String base = "sounds." + id + ".";
        String raw = this.main.getString(base + "key", null);
        // Only for the yawn, and only when sounds.yawn.key is unset: the old
        // hallucinations.custom_yawn_sound is used unless it is blank or equals OLD_YAWN_KEY,
        // which marks the old shipped value.
        if (raw == null && id.equals("yawn")) {
            String legacy = this.main.getString("hallucinations.custom_yawn_sound", null);
            if (legacy != null && !legacy.isBlank() && !legacy.equals(OLD_YAWN_KEY)) raw = legacy;
        }
        String key = SoundCues.clean(raw == null ? def.key() : raw, def.key());
        // Volume is clamped to 0..2 and pitch to 0.5..2, so a pitch of 3 becomes 2 and a volume of
        // -1 becomes 0.
        float volume = (float) Math.max(0.0, Math.min(2.0, this.main.getDouble(base + "volume", def.volume())));
        float pitch = (float) Math.max(0.5, Math.min(2.0, this.main.getDouble(base + "pitch", def.pitch())));
        return new SoundCues.Cue(key, volume, pitch);
    }

    /**
     * The pool for hallucination whispers. Invalid keys and duplicates drop out, a missing or
     * empty list means shipped defaults.
     */
    public java.util.List<String> whisperSounds() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Each entry is cleaned with an empty fallback, so invalid entries drop out; first-seen
        // order is kept and repeats are skipped. If nothing survives, the shipped whisper list is
        // returned instead of an empty pool.
        for (String raw : this.main.getStringList("sounds.whispers")) {
            String key = SoundCues.clean(raw, "");
            if (!key.isEmpty() && !out.contains(key)) out.add(key);
        }
        return out.isEmpty() ? SoundCues.WHISPERS : out;
    }
    /** Whether the microsleep comes without a warning. */
    public boolean microsleepUnannounced() {
        return this.main.getBoolean("microsleep.unannounced", false);
    }

    public boolean secondWindEnabled() { return this.main.getBoolean("rewards.second_wind.enabled", true); }

    /** The configured weight, or zero while the effect is switched off. */
    public int hallucinationWeight(String key, int fallback) {
        // A switched-off effect always weighs 0, whatever weight is configured.
        return hallucinationEffectEnabled(key)
                ? this.main.getInt("hallucinations.weights." + key, fallback) : 0;
    }

    /** Duration of the sight loss in ticks. */
    public long sightLossTicks() { return this.main.getLong("hallucinations.sight_loss_seconds", 4L) * 20L; }
    public String yawnSound() { return cue("yawn").key(); }

    public boolean microsleepEnabled() { return this.main.getBoolean("microsleep.enabled", true); }
    public double microsleepMinFatigue() { return this.main.getDouble("microsleep.min_fatigue", 80); }
    public long microsleepCheckMillis() { return this.main.getLong("microsleep.check_interval_seconds", 10L) * 1000L; }
    public double microsleepChance() { return this.main.getDouble("microsleep.chance_per_check", 0.08); }

    public int microsleepMinSeconds() { return this.main.getInt("microsleep.duration_min_seconds", 1); }
    /**
     * The fallbacks 1 and 4 apply only where neither the file nor the bundled defaults supply the
     * key; migrated files carry a maximum of 2.
     */
    public int microsleepMaxSeconds() { return this.main.getInt("microsleep.duration_max_seconds", 4); }

    /** Recovery grace after a microsleep, clamped to 0..300 seconds. */
    public long microsleepRecoveryGraceMillis() {
        // Clamped to 0..300 seconds before conversion: 30 gives 30000, 1000 gives 300000 and -5
        // gives 0.
        return Math.clamp(this.main.getLong("microsleep.recovery_grace_seconds", 30L), 0, 300) * 1000L;
    }
    public long microsleepCooldownMillis() { return this.main.getLong("microsleep.cooldown_seconds", 120L) * 1000L; }

    public boolean mobsEnabled() { return this.main.getBoolean("insomnia_mobs.enabled", true); }
    public double mobMinFatigue() { return this.main.getDouble("insomnia_mobs.min_fatigue", 70); }
    public long mobCheckMillis() { return this.main.getLong("insomnia_mobs.check_interval_seconds", 15L) * 1000L; }
    public double mobSpawnChance() { return this.main.getDouble("insomnia_mobs.base_spawn_chance", 0.08); }
    public int maxMobsPerPlayer() { return this.main.getInt("insomnia_mobs.max_per_player", 3); }
    public int maxMobsGlobal() { return this.main.getInt("insomnia_mobs.max_global", 20); }
    public int mobMinDistance() { return this.main.getInt("insomnia_mobs.min_spawn_distance", 8); }
    public int mobMaxDistance() { return this.main.getInt("insomnia_mobs.max_spawn_distance", 18); }
    public long mobLifetimeMillis() { return this.main.getLong("insomnia_mobs.lifetime_seconds", 120L) * 1000L; }

    /** Shard cap per time window, clamped to 0..1000. */
    public int shardCapPerWindow() {
        // Clamped to 0..1000; validate only rejects negatives, so large values are capped here.
        return Math.clamp(this.main.getInt("insomnia_mobs.shards_per_window", 3), 0, 1000);
    }

    public long shardWindowMillis() {
        // The window is clamped to 1..86400 seconds, so it is never zero; the default of 900
        // seconds gives 900000 ms.
        return Math.clamp(this.main.getLong("insomnia_mobs.shard_window_seconds", 900L), 1, 86_400) * 1000L;
    }

    public int shardDiminishingAfter() { return this.main.getInt("insomnia_mobs.shard_diminishing_after", 1); }
    /**
     * Read from mobs.yml, not config.yml.
     */
    public ConfigurationSection mobTiers() { return this.mobs.getConfigurationSection("tiers"); }

    public boolean restedEnabled() { return this.main.getBoolean("rested.enabled", true); }
    public long restedDurationMillis() { return this.main.getLong("rested.duration_minutes", 45L) * 60_000L; }
    public double restedXpMultiplier() { return this.main.getDouble("rested.xp_multiplier", 1.05); }
    public double restedRegenPerFiveSeconds() { return this.main.getDouble("rested.regeneration_per_5_seconds", 0.5); }
    public double restedHungerReduction() { return this.main.getDouble("rested.hunger_reduction", 0.15); }

    /** Resting at campfires. */
    public boolean campfireRestEnabled() {
        return this.main.getBoolean("rest.campfire.enabled", true);
    }

    public int campfireRadius() {
        // Clamped to the same 1..8 range that validate enforces.
        return Math.clamp(this.main.getInt("rest.campfire.radius", 3), 1, 8);
    }

    public long campfireSettleMillis() {
        // Negative values become 0: 5 seconds gives 5000 ms, and -2 gives 0.
        return Math.max(0, this.main.getLong("rest.campfire.settle_seconds", 5)) * 1_000L;
    }

    public double campfireFatiguePerSecond() {
        return Math.max(0, this.main.getDouble("rest.campfire.fatigue_per_second", 0.2));
    }

    public double campfireMinFatigue() {
        // Clamped to 0..100, the same bounds validate applies to rest.campfire.min_fatigue.
        return Math.clamp(this.main.getDouble("rest.campfire.min_fatigue", 30), 0, 100);
    }

    public boolean menuEnabled() { return this.main.getBoolean("menu.enabled", true); }
    public boolean adminToolsEnabled() { return this.main.getBoolean("admin_tools.enabled", true); }
    public boolean clientHudEnabled() { return this.main.getBoolean("client_hud.enabled", true); }
    public boolean webPageEnabled() { return this.main.getBoolean("web_page.enabled", true); }
    public boolean tutorialEnabled() { return this.main.getBoolean("tutorial.enabled", true); }
    public boolean rankingsEnabled() { return this.main.getBoolean("rankings.enabled", true); }
    public boolean playerMenuEnabled() { return this.main.getBoolean("player_menu.enabled", true); }
    public boolean playerMenuShowsStage() { return this.main.getBoolean("player_menu.show_stage_to_players", true); }

    public StorageSettings storage() {
        // Builds a new StorageSettings from main on each call instead of keeping one.
        return StorageSettings.from(this.main);
    }
    public boolean cityEnabled() { return this.main.getBoolean("integrations.cityclaim", true); }
    public boolean bloodMoonEnabled() { return this.main.getBoolean("integrations.bloodmoon", true); }

    public boolean dreamEnabled() { return this.main.getBoolean("dream.enabled", true); }

    /** Whether dream quests run. */
    public boolean dreamQuestsEnabled() { return this.main.getBoolean("dream.quests.enabled", true); }

    /** Whether dream companions appear. */
    public boolean dreamCompanionsEnabled() { return this.main.getBoolean("dream.companions.enabled", true); }

    /** Quest reward entries in the validated material[:count] syntax. */
    public java.util.List<String> dreamQuestRewards(String ending) {
        return this.main.getStringList("dream.quests.rewards." + ending);
    }

    /** Sleeping in bed during the day; needs sleep to be switched on. */
    public boolean daytimeBedSleepEnabled() {
        return sleepEnabled() && this.main.getBoolean("sleep.daytime.enabled", true);
    }
    /** Fatigue needed to enter the dream. */
    public double dreamMinimumFatigue() { return this.main.getDouble("dream.entry.minimum_fatigue", 40.0); }
    public java.util.List<String> dreamAllowedWorlds() {
        return this.main.getStringList("dream.entry.allowed_worlds");
    }
    public java.util.List<String> dreamBlockedRegionKinds() {
        return this.main.getStringList("dream.entry.blocked_region_kinds");
    }
    public int dreamCooldownSeconds() { return this.main.getInt("dream.entry.cooldown_seconds", 300); }
    public long dreamMinDurationMillis() { return this.main.getLong("dream.duration.minimum_minutes", 5L) * 60_000L; }
    public long dreamMaxDurationMillis() { return this.main.getLong("dream.duration.maximum_minutes", 20L) * 60_000L; }
    public double dreamMaxDurationFatigue() { return this.main.getDouble("dream.duration.maximum_fatigue", 80.0); }
    public java.util.List<Integer> dreamWarningSeconds() {
        return this.main.getIntegerList("dream.deadline.warning_seconds");
    }

    /** Reward entries of a dream dungeon. */
    public java.util.List<String> dreamRewards(String dungeonId) {
        return this.main.getStringList("dream.loot.rewards." + dungeonId);
    }

    public boolean dreamWeeklyEnabled() { return this.main.getBoolean("dream.weekly.enabled", true); }
    public int dreamWeeklyModifierCount() {
        // Clamped to 1..5 modifiers per week; 0 becomes 1 and 9 becomes 5.
        return Math.clamp(this.main.getInt("dream.weekly.modifiers", 2), 1, 5);
    }
    public java.util.List<String> dreamWeeklyRewards() {
        return this.main.getStringList("dream.weekly.reward");
    }
    public java.util.List<Integer> dreamNightmareWaves() {
        return this.main.getIntegerList("dream.nightmare.wave_mobs");
    }
    public String dreamWorldId() {
        return this.main.getString("dream.world.id", "insomnia:dreamweite");
    }
    public String dreamWorldName() {
        return this.main.getString("dream.world.name", "InsomniaDream");
    }

    public boolean dreamAmbientLight() {
        return this.main.getBoolean("dream.world.ambient_light", true);
    }

    /**
     * Each density goes through layer, so switching a layer off under dream.world.<name>.enabled
     * reports 0 whatever the density value.
     */
    public int dreamSkyIslandDensity() { return layer("sky_islands", this.main.getInt("dream.world.sky_island_density", 100)); }
    public boolean dreamDungeonsEnabled() {
        return this.main.getBoolean("dream.world.dungeons_enabled", true);
    }

    public int dreamNaturalObjectDensity() { return layer("natural_objects", this.main.getInt("dream.world.natural_object_density", 65)); }

    public int dreamNaturalAccentDensity() { return layer("natural_accents", this.main.getInt("dream.world.natural_accent_density", 65)); }

    public int dreamDecorationDensity() { return layer("decorations", this.main.getInt("dream.world.decoration_density", 100)); }

    private int layer(String name, int density) {
        // The layer switch keys (sky_islands, natural_objects, …) differ from the density keys,
        // and an unset switch counts as on.
        return this.main.getBoolean("dream.world." + name + ".enabled", true) ? density : 0;
    }

    public long dreamTowerDelayMillis() {
        // Already in milliseconds, so no conversion; validate keeps it within 0..3000.
        return this.main.getInt("dream.towers.transition_millis", 750);
    }

    /** Tower cooldown in milliseconds. */
    public long dreamTowerCooldownMillis() {
        // Seconds to milliseconds; the default 3 gives 3000.
        return this.main.getInt("dream.towers.cooldown_seconds", 3) * 1000L;
    }

    public boolean dreamTowerEffects() { return this.main.getBoolean("dream.towers.effects", true); }
    public long dreamWorldSeed() { return this.main.getLong("dream.world.seed", 510_231L); }

    public String dreamPouchNamespace() {
        return this.main.getString("dream.loot.namespace", "insomnia_dreamweite");
    }

    /** Binds the message texts. */
    public void bindMessages(Messages messages) { this.texts = messages; }

    /** The bound message texts, or null. */
    public Messages messages() { return this.texts; }

    /** A chat message for the viewer; the raw key without bound texts. */
    public String message(CommandSender viewer, String key, Object... placeholders) {
        // Without bound texts the key itself is returned, so callers get a string even before
        // bindMessages.
        return this.texts == null ? key : this.texts.chat(viewer, key, placeholders);
    }

    /**
     * Tells which setting a feature needs, with its label and config path. Without bound texts
     * the path stands in for the label.
     */
    public String needs(CommandSender viewer, String path) {
        // The label comes from setting.<path>.label, or is the path itself when no texts are
        // bound; it then fills the switch placeholder of the NEEDS message, next to the path.
        String name = this.texts == null ? path
                : this.texts.plain(viewer, "setting." + path + ".label");
        return message(viewer, NEEDS, "switch", name, "path", path);
    }
}
