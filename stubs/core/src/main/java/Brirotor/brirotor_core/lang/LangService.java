// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.lang;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Per-plugin language files, the core's own texts, and resolution of deferred refs. */
public class LangService {
    private static final Pattern REF = Pattern.compile("\\{lang:([^:{}]+):([^{}]+)}");

    private final String defaultLanguage;
    private final Map<String, Lang> byPlugin = new ConcurrentHashMap<>();
    private final Lang coreLang;

    public LangService(BrirotorCore core) {
        this.defaultLanguage = core.getConfig().getString("language", "en");
        this.coreLang = new Lang(core, defaultLanguage);
        byPlugin.put(core.getName(), coreLang);
    }

    /** Loads the plugin's lang.yml (jar, overridden by its data folder) and keeps it for its refs. */
    public Lang register(Plugin plugin) {
        Lang lang = new Lang(plugin, defaultLanguage);
        byPlugin.put(plugin.getName(), lang);
        return lang;
    }

    /** The core's own texts. */
    public Lang core() {
        return coreLang;
    }

    /** The plugin's registered Lang, or null. */
    public Lang of(Plugin plugin) {
        return byPlugin.get(plugin.getName());
    }

    /**
     * Legacy § text for the viewer: refs made by {@link Lang#ref} become their text (also inside
     * longer text), & colour codes become §; plain text comes back otherwise unchanged.
     */
    public String resolve(String textOrRef, CommandSender viewerOrNull) {
        if (textOrRef == null) return null;
        Matcher refs = REF.matcher(Lang.colour(textOrRef));
        StringBuilder out = new StringBuilder();
        while (refs.find()) {
            Lang lang = byPlugin.get(refs.group(1));
            String text = lang == null ? refs.group(2) : lang.text(viewerOrNull, refs.group(2));
            refs.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return refs.appendTail(out).toString();
    }

    static String token(String plugin, String key) {
        return "{lang:" + plugin + ":" + key + "}";
    }
}
