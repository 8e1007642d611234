// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.region;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Regions read from plugins/brirotor_core/regions.yml (re-read when the file changes):
 * regions.<id>: world, min {x,y,z}, max {x,y,z}, kind, priority, flags {name: true|false}.
 */
public class Regions {
    private final File file;
    private final Logger log;
    private long loadedStamp = Long.MIN_VALUE;
    private List<Region> regions = List.of();

    Regions(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** The highest-priority region containing the location. */
    public Optional<Region> top(Location location) {
        return all().stream().filter(region -> region.contains(location)).findFirst();
    }

    /** The flag as set by the highest-priority containing region that sets it, else def. */
    public boolean flag(Location location, String flag, boolean def) {
        for (Region region : all()) {
            Boolean value = region.flags().get(flag);
            if (value != null && region.contains(location)) return value;
        }
        return def;
    }

    /** All regions, highest priority first. */
    synchronized List<Region> all() {
        long stamp = file.isFile() ? file.lastModified() + file.length() : -1;
        if (stamp == loadedStamp) return regions;
        loadedStamp = stamp;
        List<Region> loaded = new ArrayList<>();
        ConfigurationSection root = stamp == -1 ? null
                : YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
        if (root != null) for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            ConfigurationSection min = s == null ? null : s.getConfigurationSection("min");
            ConfigurationSection max = s == null ? null : s.getConfigurationSection("max");
            if (s == null || s.getString("world") == null || min == null || max == null) {
                log.warning("regions.yml: region '" + id + "' needs world, min and max; skipped");
                continue;
            }
            Map<String, Boolean> flags = new LinkedHashMap<>();
            ConfigurationSection flagSection = s.getConfigurationSection("flags");
            if (flagSection != null) for (String flag : flagSection.getKeys(false)) flags.put(flag, flagSection.getBoolean(flag));
            loaded.add(new Region(id, s.getString("world"),
                    Math.min(min.getInt("x"), max.getInt("x")), Math.min(min.getInt("y"), max.getInt("y")),
                    Math.min(min.getInt("z"), max.getInt("z")), Math.max(min.getInt("x"), max.getInt("x")),
                    Math.max(min.getInt("y"), max.getInt("y")), Math.max(min.getInt("z"), max.getInt("z")),
                    s.getString("kind", "region"), s.getInt("priority", 0), Map.copyOf(flags)));
        }
        loaded.sort(Comparator.comparingInt(Region::priority).reversed());
        regions = List.copyOf(loaded);
        return regions;
    }
}
