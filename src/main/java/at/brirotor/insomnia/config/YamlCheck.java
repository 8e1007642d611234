/*
 * Runs a trial parse of YAML files with a throwaway YamlConfiguration before the plugin reads or
 * writes them. problem does the trial parse, and describe shortens a parser message to a location
 * plus a reason. readConfig and saveConfig only reload or save config.yml when that check passes,
 * and log the problem otherwise. loadData and backup apply the same check to data files, where
 * copyAside keeps a timestamped copy of a damaged file.
 */
package at.brirotor.insomnia.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks YAML files for parse errors before they are read or written, so a malformed file is
 * reported and kept instead of being loaded or overwritten.
 */
public final class YamlCheck {
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {}

    /**
     * Returns null when the file is absent, is not a regular file, or parses; otherwise it returns
     * a readable description. A failure that is not a YAML error gives its raw message, which can
     * be the text null.
     */
    public static String problem(File file) {
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException yaml) {
            return describe(yaml);
        } catch (IOException | RuntimeException other) {
            return String.valueOf(other.getMessage());
        }
    }

    public static String describe(Throwable failure) {
        String text = String.valueOf(failure.getMessage());
        String mark = null, reason = null, prev = null;
        for (String line : text.split("\\R")) {
            Matcher m = MARK.matcher(line);
            if (m.find()) { mark = "line " + m.group(1) + ", column " + m.group(2); reason = prev; continue; }
            String t = line.strip();
            // Indented snippet lines and the caret row are not the reason.
            if (t.isEmpty() || t.equals("^") || line.startsWith("    ")) continue;
            // A leading qualified exception or error class name and its colon are stripped,
            // leaving only the reason.
            prev = t.replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        // Without a marker, the whole message is returned minus any leading exception class name.
        if (mark == null) return text.strip().replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        return reason == null || reason.isBlank() ? mark : mark + ": " + reason;
    }

    public static String readConfig(JavaPlugin plugin, boolean reload) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        String problem = problem(file);
        if (problem == null) {
            // The in-memory config is refreshed from disk only when the file parsed; otherwise it
            // keeps the values it already held.
            plugin.reloadConfig();
            return null;
        }
        plugin.getLogger().severe("config.yml has a YAML error at " + problem + ". The file was not changed; "
                + (reload ? "the last good settings stay active." : "the plugin runs with its default settings.")
                + " Fix the file and reload.");
        return problem;
    }

    /** Writes the config only when the file on disk parses cleanly. */
    public static boolean saveConfig(Plugin plugin) {
        String problem = problem(new File(plugin.getDataFolder(), "config.yml"));
        if (problem == null) {
            plugin.saveConfig();
            return true;
        }
        plugin.getLogger().severe("config.yml has a YAML error at " + problem
                + "; the change was not saved to the file. Fix the file and reload.");
        return false;
    }

    /** Loads a data file; a damaged file is copied aside and an empty configuration is returned. */
    public static YamlConfiguration loadData(Path file, Logger log) {
        YamlConfiguration yaml = new YamlConfiguration();
        if (file == null || !Files.isRegularFile(file)) return yaml;
        // backup returns null both for a clean file and when copying fails, so in the second case
        // the load is still attempted and its failure is logged below.
        if (backup(file, log) != null) return yaml;
        try {
            yaml.load(file.toFile());
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            log.severe(file.getFileName() + " could not be read (" + e.getMessage() + ").");
        }
        return yaml;
    }

    /** Copies the file aside when it has a YAML error; returns the copy, or null. */
    public static Path backup(Path file, Logger log) {
        String problem = problem(file.toFile());
        return problem == null ? null : copyAside(file, log, "has a YAML error at " + problem);
    }

    public static Path copyAside(Path file, Logger log, String why) {
        if (file == null || !Files.isRegularFile(file)) return null;
        // The copy sits beside the original, named with the original file name, then .broken- and
        // a timestamp to the second; a second copy in the same second replaces the first.
        Path copy = file.resolveSibling(file.getFileName() + ".broken-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        try {
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException failed) {
            log.severe(file.getFileName() + " " + why + " and could not be copied (" + failed.getMessage() + ").");
            return null;
        }
        log.severe(file.getFileName() + " " + why + "; it was copied to " + copy.getFileName() + " before it is written again.");
        return copy;
    }
}
