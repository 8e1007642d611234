// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.lang;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * One plugin's texts: lang.yml (the default language) and, per client language X, an optional
 * lang_X.yml; each read from the plugin jar, with the data folder's copy overriding it key by key.
 * Texts use & colour codes and {name} placeholders (callers pass name, value, name, value, ...).
 */
public final class Lang {
    private static final Pattern LEGACY = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();

    private final Plugin plugin;
    private final String defaultLanguage;
    private final Map<String, Map<String, String>> languages = new ConcurrentHashMap<>();

    Lang(Plugin plugin, String defaultLanguage) {
        this.plugin = plugin;
        this.defaultLanguage = defaultLanguage;
        reload();
    }

    /** Legacy § text of the key for the viewer's language; the key itself when it is missing. */
    public String text(CommandSender viewer, String key, Object... placeholders) {
        return textIn(languageOf(viewer), key, placeholders);
    }

    public String plain(CommandSender viewer, String key, Object... placeholders) {
        return strip(text(viewer, key, placeholders));
    }

    public String plain(String language, String key, Object... placeholders) {
        return strip(textIn(known(language) ? language : defaultLanguage, key, placeholders));
    }

    public Component component(CommandSender viewer, String key, Object... placeholders) {
        return SECTION.deserialize(text(viewer, key, placeholders));
    }

    /** A deferred reference, resolved per viewer by {@link LangService#resolve}. */
    public String ref(String key) {
        return LangService.token(plugin.getName(), key);
    }

    /** Re-reads the files. */
    public void reload() {
        languages.put(defaultLanguage, load("lang.yml"));
        languages.keySet().removeIf(language -> !language.equals(defaultLanguage));
    }

    /** The viewer's client language when this plugin has texts for it, else the default language. */
    public String language(Player player) {
        Locale locale = player == null ? null : player.locale();
        if (locale == null) return defaultLanguage;
        String full = locale.toString().toLowerCase(Locale.ROOT);
        if (known(full)) return full;
        return known(locale.getLanguage()) ? locale.getLanguage() : defaultLanguage;
    }

    /** The default-language text as a component (needs no viewer). */
    public Component translatable(String key) {
        return SECTION.deserialize(textIn(defaultLanguage, key));
    }

    public void send(CommandSender viewer, String key, Object... placeholders) {
        viewer.sendMessage(text(viewer, key, placeholders));
    }

    /** Sets the item's display name in place and returns the item. */
    public ItemStack name(ItemStack item, Player viewer, String key, Object... placeholders) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(component(viewer, key, placeholders));
        item.setItemMeta(meta);
        return item;
    }

    /** Sets the item's lore (one line per line of the text) in place and returns the item. */
    public ItemStack lore(ItemStack item, Player viewer, String key, Object... placeholders) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        List<Component> lines = new ArrayList<>();
        for (String line : text(viewer, key, placeholders).split("\n", -1)) lines.add(SECTION.deserialize(line));
        meta.lore(lines);
        item.setItemMeta(meta);
        return item;
    }

    String textIn(String language, String key, Object... placeholders) {
        String raw = languages.getOrDefault(language, Map.of()).get(key);
        if (raw == null) raw = languages.getOrDefault(defaultLanguage, Map.of()).get(key);
        if (raw == null) return key;
        String text = colour(raw);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", value(placeholders[i + 1]));
        }
        return text;
    }

    String languageOf(CommandSender viewer) {
        return viewer instanceof Player player ? language(player) : defaultLanguage;
    }

    private boolean known(String language) {
        if (language == null || language.isBlank()) return false;
        String code = language.toLowerCase(Locale.ROOT);
        return !languages.computeIfAbsent(code, c -> load("lang_" + c + ".yml")).isEmpty();
    }

    // Jar texts first, then the data folder's file on top.
    private Map<String, String> load(String fileName) {
        Map<String, String> texts = new HashMap<>();
        try (InputStream in = plugin.getResource(fileName)) {
            if (in != null) read(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)), texts);
        } catch (java.io.IOException ignored) {
            // a closing failure leaves what was read
        }
        File file = new File(plugin.getDataFolder(), fileName);
        if (file.isFile()) read(YamlConfiguration.loadConfiguration(file), texts);
        return texts;
    }

    private static void read(YamlConfiguration yaml, Map<String, String> into) {
        for (String key : yaml.getKeys(true)) {
            if (yaml.isConfigurationSection(key)) continue;
            into.put(key, yaml.isList(key) ? String.join("\n", yaml.getStringList(key)) : yaml.getString(key));
        }
    }

    static String colour(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    static String strip(String text) {
        return LEGACY.matcher(text).replaceAll("");
    }

    private static String value(Object value) {
        if (value instanceof Component component) return SECTION.serialize(component);
        return String.valueOf(value);
    }
}
