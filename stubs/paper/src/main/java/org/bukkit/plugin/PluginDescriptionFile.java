// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The parsed plugin.yml: name, version, main, depend, softdepend, loadbefore, permissions. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (map == null) throw new InvalidDescriptionException("plugin.yml is empty");
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("[A-Za-z0-9_.-]+")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        version = required(map, "version");
        main = required(map, "main");
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        loadBefore = names(map.get("loadbefore"));
        Object fallbackName = map.get("default-permission");
        PermissionDefault fallback = fallbackName == null ? Permission.DEFAULT_PERMISSION : PermissionDefault.getByName(fallbackName.toString());
        if (!(map.get("permissions") instanceof Map<?, ?> perms)) return;
        for (Map.Entry<?, ?> perm : perms.entrySet()) {
            // Only description and default are read from each entry; Bukkit also reads a
            // permission's children, which this stub drops.
            Map<?, ?> data = perm.getValue() instanceof Map<?, ?> m ? m : Map.of();
            Object def = data.get("default");
            PermissionDefault value = def == null ? fallback : PermissionDefault.getByName(def.toString());
            if (value == null) throw new InvalidDescriptionException("'default' of permission " + perm.getKey() + " is not valid: " + def);
            Object description = data.get("description");
            permissions.add(new Permission(perm.getKey().toString(), description == null ? null : description.toString(), value));
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null || value instanceof Map || value instanceof List) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    /**
     * Bukkit requires these keys to be lists and turns spaces in each name into underscores; this
     * stub also takes one bare value and keeps names as written.
     */
    private static List<String> names(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return List.of(value.toString());
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public List<String> getLoadBefore() { return loadBefore; }

    public List<Permission> getPermissions() { return permissions; }

    public String getFullName() { return name + " v" + version; }
}
