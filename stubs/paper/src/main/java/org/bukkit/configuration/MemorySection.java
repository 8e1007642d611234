// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in a map, with Bukkit's rules: get(path) falls back to the root's defaults at the same path,
 * typed getters return the given default when the value has another type, set(path, null) removes the value.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration configuration))
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // Bukkit first adds the defaults section's values when the root's options().copyDefaults()
        // is on; this stub never includes defaults, so getKeys and getValues list only values
        // stored in this configuration.
        Map<String, Object> result = new LinkedHashMap<>();
        mapChildren("", this, deep, result);
        return result;
    }

    private static void mapChildren(String prefix, MemorySection section, boolean deep, Map<String, Object> out) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            out.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection sub) mapChildren(key + ".", sub, true, out);
        }
    }

    @Override
    public boolean contains(String path) { return contains(path, false); }

    @Override
    public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }

    /**
     * When options().copyDefaults() is on, Bukkit's isSet also counts a value found only in the
     * defaults; here only values stored in this configuration count.
     */
    @Override
    public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public String getCurrentPath() { return fullPath; }

    @Override
    public Configuration getRoot() { return root; }

    @Override
    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int i1 = -1, i2;
        // Paths are always split at '.' here and in set and createSection, whereas Bukkit splits
        // at the root's options().pathSeparator(), which can be changed.
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            if (!(section.map.get(path.substring(i2, i1)) instanceof MemorySection sub)) return def;
            section = sub;
        }
        Object result = section.map.get(path.substring(i2));
        return result == null ? def : result;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** A section given as value is copied into a new child section. */
    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            if (section.map.get(node) instanceof MemorySection sub) section = sub;
            else if (value == null) return;
            else section = (MemorySection) section.createSection(node);
        }
        String key = path.substring(i2);
        if (value == null) section.map.remove(key);
        else if (value instanceof ConfigurationSection other) section.createSection(key, other.getValues(false));
        else section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            section = section.map.get(node) instanceof MemorySection sub ? sub : (MemorySection) section.createSection(node);
        }
        String key = path.substring(i2);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> sub) section.createSection(entry.getKey().toString(), sub);
            else section.set(entry.getKey().toString(), entry.getValue());
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }

    @Override
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override
    public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }

    @Override
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }

    @Override
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    public boolean isList(String path) { return get(path) instanceof List; }

    /** Strings and primitive wrappers, as text; other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                result.add(String.valueOf(o));
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof Number n) result.add(n.intValue());
            else if (o instanceof Character c) result.add((int) c);
            else if (o instanceof String s) {
                try {
                    result.add(Integer.valueOf(s));
                } catch (NumberFormatException ignored) {
                    // skipped, as in Bukkit
                }
            }
        }
        return result;
    }

    /** A section only in the defaults is created (empty) in this configuration, as Bukkit does. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection section ? section : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
