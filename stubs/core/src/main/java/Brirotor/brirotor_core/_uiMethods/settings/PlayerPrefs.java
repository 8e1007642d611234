// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.settings;

import Brirotor.brirotor_core.BrirotorCore;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Per-player, per-plugin preference values, kept in the core's prefs.yml as
 * plugin.uuid.key: value (written on every change). Reads return the caller's fallback when unset.
 * choice / number / toggle declare editable preferences for a player settings section.
 */
public final class PlayerPrefs {
    private final BrirotorCore core;
    private final File file;
    private YamlConfiguration data;

    PlayerPrefs(BrirotorCore core) {
        this.core = core;
        this.file = new File(core.getDataFolder(), "prefs.yml");
    }

    public double number(Plugin plugin, Player player, String key, double fallback) {
        Object value = raw(plugin, player, key);
        return value instanceof Number number ? number.doubleValue()
                : value == null ? fallback : PlayerSetting.parse(String.valueOf(value), fallback);
    }

    public boolean bool(Plugin plugin, Player player, String key, boolean fallback) {
        Object value = raw(plugin, player, key);
        return value instanceof Boolean bool ? bool : value == null ? fallback : Boolean.parseBoolean(String.valueOf(value));
    }

    public String text(Plugin plugin, Player player, String key, String fallback) {
        Object value = raw(plugin, player, key);
        return value == null ? fallback : String.valueOf(value);
    }

    public void setText(Plugin plugin, Player player, String key, String value) {
        put(plugin, player, key, value);
    }

    public void setNumber(Plugin plugin, Player player, String key, double value) {
        put(plugin, player, key, value);
    }

    /** options: option id to label ref, in display order. */
    public PlayerSetting choice(Plugin plugin, String key, String labelRef, String descRef, Map<String, String> options, String def) {
        return new PlayerSetting(PlayerSetting.Kind.CHOICE, key, labelRef, descRef, new LinkedHashMap<>(options),
                Double.NaN, Double.NaN, Double.NaN, def);
    }

    public PlayerSetting number(Plugin plugin, String key, String labelRef, String descRef, double min, double max,
                                double step, double def) {
        return new PlayerSetting(PlayerSetting.Kind.NUMBER, key, labelRef, descRef, null, min, max, step, def);
    }

    public PlayerSetting toggle(Plugin plugin, String key, String labelRef, String descRef, boolean def) {
        return PlayerSetting.of(PlayerSetting.Kind.TOGGLE, key, labelRef, descRef, def);
    }

    synchronized Object raw(Plugin plugin, Player player, String key) {
        return data().get(path(plugin, player, key));
    }

    synchronized void put(Plugin plugin, Player player, String key, Object value) {
        data().set(path(plugin, player, key), value);
        try {
            file.getParentFile().mkdirs();
            data.save(file);
        } catch (IOException failure) {
            core.getLogger().log(Level.WARNING, "Could not save " + file, failure);
        }
    }

    private YamlConfiguration data() {
        if (data == null) data = YamlConfiguration.loadConfiguration(file);
        return data;
    }

    private static String path(Plugin plugin, Player player, String key) {
        return plugin.getName().toLowerCase(Locale.ROOT) + "." + player.getUniqueId() + "." + key;
    }
}
