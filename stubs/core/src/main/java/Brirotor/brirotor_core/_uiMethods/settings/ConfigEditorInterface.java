// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.settings;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core._uiMethods.menu.Screen;
import Brirotor.brirotor_core.lang.LangService;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The in-game YAML editor ("/core config [plugin] [file] [section]", permission brirotor_core.config
 * or op): a plugin's registered files, browsed section by section, with labels, ranges, feature
 * toggles, hidden paths and restart marks. A change is written to the file and the plugin's
 * reload runs; if the reload rejects it, the file is put back as it was.
 */
public final class ConfigEditorInterface {
    private static final String PERMISSION = "brirotor_core.config";
    private final BrirotorCore core;
    private final Map<String, Owner> owners = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final class Owner {
        final Plugin plugin;
        final Map<String, Runnable> files = new LinkedHashMap<>();
        Runnable others;
        final Map<String, String[]> labels = new HashMap<>();
        final Map<String, double[]> ranges = new HashMap<>();
        final Map<String, String[]> features = new LinkedHashMap<>();
        final Set<String> hidden = new HashSet<>();
        final Map<String, SettingPolicy.Activation> activation = new HashMap<>();

        Owner(Plugin plugin) {
            this.plugin = plugin;
        }

        // The named files, then (after registerAll) every other .yml file of the data folder.
        List<String> files() {
            List<String> all = new ArrayList<>(files.keySet());
            String[] found = others == null ? null : plugin.getDataFolder().list((dir, name) -> name.endsWith(".yml"));
            if (found != null) {
                Arrays.sort(found);
                for (String name : found) if (!all.contains(name)) all.add(name);
            }
            return all;
        }

        Runnable reload(String file) {
            return files.getOrDefault(file, others);
        }

        boolean restart(String path) {
            return under(activation.keySet(), path);
        }

        static boolean under(Collection<String> roots, String path) {
            for (String root : roots) if (path.equals(root) || path.startsWith(root + ".")) return true;
            return false;
        }
    }

    ConfigEditorInterface(BrirotorCore core) {
        this.core = core;
    }

    private Owner of(Plugin plugin) {
        return owners.computeIfAbsent(plugin.getName(), name -> new Owner(plugin));
    }

    public void register(Plugin plugin, String fileName, Runnable reload) {
        of(plugin).files.put(fileName, reload);
    }

    /** Also offers the plugin's other .yml files (found when the editor opens). */
    public void registerAll(Plugin plugin, Runnable reload) {
        of(plugin).others = reload;
    }

    public void label(Plugin plugin, String path, String labelRef, String descRef) {
        of(plugin).labels.put(path, new String[] {labelRef, descRef});
    }

    public void range(Plugin plugin, String path, double min, double max, double step) {
        of(plugin).ranges.put(path, new double[] {min, max, step});
    }

    /** A feature switch, also listed on the plugin's Features screen. */
    public void feature(Plugin plugin, String path, String labelRef, String descRef) {
        of(plugin).features.put(path, new String[] {labelRef, descRef});
    }

    public void hidden(Plugin plugin, String path) {
        of(plugin).hidden.add(path);
    }

    public void activation(Plugin plugin, String path, SettingPolicy.Activation activation) {
        of(plugin).activation.put(path, activation);
    }

    public boolean allowed(Player player) {
        return player.isOp() || player.hasPermission(PERMISSION);
    }

    /** args: [plugin] [file] [section path]. */
    public void open(Player player, String[] args) {
        if (!allowed(player)) {
            player.sendMessage("\u00a7cYou may not use the config editor.");
            return;
        }
        Owner owner = null;
        synchronized (owners) {
            for (Owner candidate : owners.values()) {
                if (args.length > 0 ? candidate.plugin.getName().equalsIgnoreCase(args[0]) : owners.size() == 1) owner = candidate;
            }
        }
        if (owner == null) {
            plugins(player);
        } else if (args.length < 2) {
            files(player, owner);
        } else {
            section(player, owner, args[1], args.length > 2 ? args[2] : "");
        }
    }

    private void plugins(Player player) {
        Screen screen = new Screen(core.api().gui().command(), player, Component.text("Config editor"));
        List<Owner> all;
        synchronized (owners) {
            all = new ArrayList<>(owners.values());
        }
        for (Owner owner : all) {
            screen.line(screen.button(Component.text(owner.plugin.getName()), null, (clicker, words) -> files(clicker, owner)));
        }
        screen.line(screen.button(Component.text("\u2190 ").append(core.api().lang().core().translatable("menu.home")), null,
                (clicker, words) -> core.api().gui().openDirectory(clicker, 0)));
        screen.send();
    }

    private void files(Player player, Owner owner) {
        Screen screen = new Screen(core.api().gui().command(), player, Component.text(owner.plugin.getName() + " config"));
        for (String file : owner.files()) {
            screen.line(screen.button(Component.text(file), null, (clicker, words) -> section(clicker, owner, file, "")));
        }
        if (!owner.features.isEmpty()) {
            screen.line(screen.button(Component.text("\u2605 Features"), null, (clicker, words) -> features(clicker, owner)));
        }
        screen.line(screen.button(Component.text("\u2190 Back"), null, (clicker, words) -> plugins(clicker)));
        screen.send();
    }

    private void section(Player player, Owner owner, String file, String path) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(owner.plugin.getDataFolder(), file));
        ConfigurationSection at = path.isEmpty() ? yaml : yaml.getConfigurationSection(path);
        if (at == null) {
            player.sendMessage("\u00a7cNo section " + path + " in " + file);
            return;
        }
        Screen screen = new Screen(core.api().gui().command(), player, Component.text(file + (path.isEmpty() ? "" : " \u203a " + path)));
        for (String key : at.getKeys(false)) {
            String full = path.isEmpty() ? key : path + "." + key;
            if (Owner.under(owner.hidden, full)) continue;
            if (at.isConfigurationSection(key)) {
                screen.line(screen.button(Component.text("\u25b8 ").append(label(owner, full, key, player)), hover(owner, full, player),
                        (clicker, words) -> section(clicker, owner, file, full)));
            } else {
                leaf(screen, player, owner, file, full, key, at.get(key), clicker -> section(clicker, owner, file, path));
            }
        }
        int dot = path.lastIndexOf('.');
        screen.line(screen.button(Component.text("\u2190 Back"), null, (clicker, words) -> {
            if (path.isEmpty()) {
                files(clicker, owner);
            } else {
                section(clicker, owner, file, dot < 0 ? "" : path.substring(0, dot));
            }
        }));
        screen.send();
    }

    // Feature paths from whichever file holds them (else the first file), shown as switches.
    private void features(Player player, Owner owner) {
        Screen screen = new Screen(core.api().gui().command(), player, Component.text(owner.plugin.getName() + " features"));
        Map<String, YamlConfiguration> loaded = new HashMap<>();
        List<String> files = owner.files();
        for (String path : new ArrayList<>(owner.features.keySet())) {
            if (Owner.under(owner.hidden, path) || files.isEmpty()) continue;
            String file = files.get(0);
            for (String candidate : files) {
                if (loaded.computeIfAbsent(candidate, name -> YamlConfiguration.loadConfiguration(
                        new File(owner.plugin.getDataFolder(), name))).contains(path)) {
                    file = candidate;
                    break;
                }
            }
            YamlConfiguration yaml = loaded.computeIfAbsent(file, name -> YamlConfiguration.loadConfiguration(
                    new File(owner.plugin.getDataFolder(), name)));
            String at = file;
            if (yaml.isConfigurationSection(path)) {
                screen.line(screen.button(Component.text("\u25b8 ").append(label(owner, path, path, player)), hover(owner, path, player),
                        (clicker, words) -> section(clicker, owner, at, path)));
            } else {
                Object value = yaml.get(path);
                leaf(screen, player, owner, file, path, path, value == null ? Boolean.FALSE : value, clicker -> features(clicker, owner));
            }
        }
        screen.line(screen.button(Component.text("\u2190 Back"), null, (clicker, words) -> files(clicker, owner)));
        screen.send();
    }

    private void leaf(Screen screen, Player player, Owner owner, String file, String path, String name, Object value,
                      Consumer<Player> reopen) {
        double[] range = owner.ranges.get(path);
        boolean whole = (value instanceof Integer || value instanceof Long) && (range == null || range[2] == Math.rint(range[2]));
        PlayerSetting.Kind kind = value instanceof Boolean ? PlayerSetting.Kind.TOGGLE
                : value instanceof Number ? (whole ? PlayerSetting.Kind.INTEGER : PlayerSetting.Kind.NUMBER)
                : value instanceof String ? PlayerSetting.Kind.TEXT : null;
        if (kind == null) {
            screen.line(label(owner, path, name, player).append(Component.text(": " + value, NamedTextColor.GRAY)));
            return;
        }
        PlayerSetting field = new PlayerSetting(kind, path, null, null, null,
                range == null ? Double.NaN : range[0], range == null ? Double.NaN : range[1], range == null ? Double.NaN : range[2], value);
        field.row(screen, label(owner, path, name, player), hover(owner, path, player), value, core.api().lang(), player,
                (clicker, changed) -> {
                    write(clicker, owner, file, path, changed);
                    reopen.accept(clicker);
                });
    }

    private Component label(Owner owner, String path, String name, Player viewer) {
        String[] refs = owner.labels.getOrDefault(path, owner.features.get(path));
        Component label = refs == null ? Component.text(name) : Screen.legacy(core.api().lang().resolve(refs[0], viewer));
        return owner.restart(path) ? label.append(Component.text(" \u27f3 restart", NamedTextColor.DARK_GRAY)) : label;
    }

    private Component hover(Owner owner, String path, Player viewer) {
        String[] refs = owner.labels.getOrDefault(path, owner.features.get(path));
        LangService lang = core.api().lang();
        return refs == null || refs[1] == null ? Component.text(path)
                : Screen.legacy(lang.resolve(refs[1], viewer)).append(Component.newline()).append(Component.text(path, NamedTextColor.DARK_GRAY));
    }

    private void write(Player player, Owner owner, String file, String path, Object value) {
        if (!allowed(player)) {
            player.sendMessage("\u00a7cYou may not use the config editor.");
            return;
        }
        Path target = new File(owner.plugin.getDataFolder(), file).toPath();
        try {
            byte[] before = Files.isRegularFile(target) ? Files.readAllBytes(target) : null;
            YamlConfiguration yaml = new YamlConfiguration();
            if (before != null) yaml.load(target.toFile());
            yaml.set(path, value);
            Files.createDirectories(target.getParent());
            yaml.save(target.toFile());
            Runnable reload = owner.reload(file);
            try {
                if (reload != null) reload.run();
            } catch (RuntimeException rejected) {
                if (before != null) {
                    Files.write(target, before);
                } else {
                    Files.deleteIfExists(target);
                }
                player.sendMessage("\u00a7cThe plugin rejected the change; " + file + " is unchanged: " + rejected.getMessage());
                return;
            }
            player.sendMessage("\u00a7aSaved " + file + ": " + path + " = " + value
                    + (owner.restart(path) ? " \u00a77(fully applies after a restart)" : ""));
        } catch (IOException | InvalidConfigurationException failure) {
            player.sendMessage("\u00a7cCould not write " + file + ": " + failure.getMessage());
        }
    }
}
