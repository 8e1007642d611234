// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.settings;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core._uiMethods.menu.Screen;
import Brirotor.brirotor_core.lang.LangService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Settings sections, keyed "plugin:id" and drawn as chat screens ("/core settings [key]").
 * A player section edits the player's prefs; a server section writes the plugin's config
 * through its ConfigSettings, saves it and then runs the section's onApply.
 */
public final class SettingsInterface {
    private final BrirotorCore core;
    private final Map<String, Registered> sections = Collections.synchronizedMap(new LinkedHashMap<>());
    private final PlayerPrefs prefs;
    private final ConfigEditorInterface config;

    private record Registered(String key, Plugin plugin, SettingsSection section) { }

    public SettingsInterface(BrirotorCore core) {
        this.core = core;
        this.prefs = new PlayerPrefs(core);
        this.config = new ConfigEditorInterface(core);
    }

    public void register(Plugin plugin, SettingsSection section) {
        String key = (plugin.getName() + ":" + section.id).toLowerCase(Locale.ROOT);
        sections.put(key, new Registered(key, plugin, section));
    }

    public PlayerPrefs prefs() {
        return prefs;
    }

    public ConfigEditorInterface config() {
        return config;
    }

    /** Shows the section; false when it does not exist or the player lacks its permission. */
    public boolean openSection(Player player, String key) {
        Registered registered = key == null ? null : sections.get(key.toLowerCase(Locale.ROOT));
        if (registered == null || !allowed(registered.section(), player)) return false;
        SettingsSection section = registered.section();
        LangService lang = core.api().lang();
        Screen screen = new Screen(core.api().gui().command(), player, Screen.legacy(lang.resolve(section.titleRef, player)));
        if (section.descRef != null) screen.line(Screen.legacy(lang.resolve(section.descRef, player)).colorIfAbsent(NamedTextColor.GRAY));
        for (PlayerSetting field : section.fields) {
            Object value = section.config != null ? section.config.get(field.key) : prefs.raw(registered.plugin(), player, field.key);
            field.row(screen, Screen.legacy(lang.resolve(field.labelRef, player)),
                    field.descRef == null ? null : Screen.legacy(lang.resolve(field.descRef, player)),
                    value == null ? field.def : value, lang, player, (clicker, changed) -> {
                        if (change(registered, clicker, field, changed)) openSection(clicker, registered.key());
                    });
        }
        screen.line(screen.button(Component.text("\u2190 Settings"), null, (clicker, words) -> list(clicker)));
        screen.send();
        return true;
    }

    /** The sections this player may open ("/core settings"). */
    public void list(Player player) {
        LangService lang = core.api().lang();
        Screen screen = new Screen(core.api().gui().command(), player, lang.core().translatable("menu.settings-button"));
        List<Registered> all;
        synchronized (sections) {
            all = new ArrayList<>(sections.values());
        }
        for (Registered registered : all) {
            SettingsSection section = registered.section();
            if (!allowed(section, player)) continue;
            screen.line(screen.button(Screen.legacy(lang.resolve(section.titleRef, player)),
                    section.descRef == null ? null : Screen.legacy(lang.resolve(section.descRef, player)),
                    (clicker, words) -> {
                        if (!openSection(clicker, registered.key())) clicker.sendMessage("\u00a7cThat settings section is not available to you.");
                    }));
        }
        if (config.allowed(player)) {
            screen.line(screen.button(Component.text("Config editor"), null, (clicker, words) -> config.open(clicker, new String[0])));
        }
        screen.line(screen.button(Component.text("\u2190 ").append(lang.core().translatable("menu.home")), null,
                (clicker, words) -> core.api().gui().openDirectory(clicker, 0)));
        screen.send();
    }

    private boolean change(Registered registered, Player player, PlayerSetting field, Object value) {
        SettingsSection section = registered.section();
        if (!allowed(section, player)) {
            player.sendMessage("\u00a7cYou may not change this.");
            return false;
        }
        if (section.config == null) {
            prefs.put(registered.plugin(), player, field.key, value);
            return true;
        }
        section.config.set(field.key, value);
        if (section.onApply != null) section.onApply.accept(player);
        return true;
    }

    private static boolean allowed(SettingsSection section, Player player) {
        return section.permission == null || player.hasPermission(section.permission);
    }
}
