// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML on SnakeYAML (block style, indent 2). Comments in a loaded file are not kept on save. */
public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        yaml = new Yaml(new SafeConstructor(loader), new SectionRepresenter(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        // Bukkit puts the header from options() ahead of the dumped values; this stub never writes
        // a header.
        String dump = yaml.dump(getValues(false));
        return dump.equals("{}\n") ? "" : dump;
    }

    /** Bad YAML throws InvalidConfigurationException carrying SnakeYAML's message; the old values then stay. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Map<?, ?> input;
        try {
            input = (Map<?, ?>) yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input != null) convertMapsToSections(input, this);
    }

    private static void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> sub) convertMapsToSections(sub, section.createSection(key));
            else section.set(key, entry.getValue());
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    /** Writes sections as plain maps. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class, data -> representData(((ConfigurationSection) data).getValues(false)));
        }
    }
}
