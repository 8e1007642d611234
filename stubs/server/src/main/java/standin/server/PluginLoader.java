// Stand-in server (host): finds plugins (jars in a folder, or plugin.yml resources on a class loader), orders them by
// depend/softdepend/loadbefore, creates their main classes and hands them to the plugin manager.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Finds plugin descriptions, either in the jar files of a folder or as plugin.yml resources on a
 * class loader. It sorts them so that each plugin comes after its depend and softdepend entries
 * and before its loadbefore entries. It then creates each main class, calls onLoad on all of them
 * and enables them all at once.
 */
final class PluginLoader {
    private final StandInServer server;
    private final List<JarLoader> jarLoaders = new CopyOnWriteArrayList<>();

    PluginLoader(StandInServer server) { this.server = server; }

    /** A plugin found but not yet created: its plugin.yml, its jar (or folder) and, for class-path plugins, its loader. */
    private record Candidate(PluginDescriptionFile description, File file, ClassLoader loader) {
    }

    /** Loads, then enables, every *.jar in the folder (by file name). */
    List<Plugin> loadJars(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        List<Candidate> found = new ArrayList<>();
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jarFile = new JarFile(jar)) {
                    ZipEntry entry = jarFile.getEntry("plugin.yml");
                    if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        found.add(new Candidate(new PluginDescriptionFile(in), jar, null));
                    }
                } catch (IOException | InvalidDescriptionException e) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + folder + "'", e);
                }
            }
        }
        return load(found);
    }

    /** Loads, then enables, every plugin whose plugin.yml the class loader can see (tests run plugins this way). */
    List<Plugin> loadFrom(ClassLoader loader) {
        List<Candidate> found = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources("plugin.yml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream()) {
                    found.add(new Candidate(new PluginDescriptionFile(in), sourceOf(url), loader));
                } catch (IOException | InvalidDescriptionException | URISyntaxException e) {
                    server.getLogger().log(Level.SEVERE, "Could not load plugin.yml at " + url, e);
                }
            }
        } catch (IOException e) {
            server.getLogger().log(Level.SEVERE, "Could not list plugin.yml resources", e);
        }
        return load(found);
    }

    /** The jar holding the plugin.yml, or the folder it lies in. */
    private static File sourceOf(URL url) throws IOException, URISyntaxException {
        if (url.getProtocol().equals("jar")) return new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
        return new File(url.toURI()).getParentFile();
    }

    private List<Plugin> load(List<Candidate> found) {
        SimplePluginManager manager = server.getPluginManager();
        List<Plugin> loaded = new ArrayList<>();
        for (Candidate candidate : order(found)) {
            PluginDescriptionFile description = candidate.description();
            try {
                ClassLoader loader = candidate.loader();
                if (loader == null) {
                    JarLoader jarLoader = new JarLoader(candidate.file().toURI().toURL());
                    jarLoaders.add(jarLoader);
                    loader = jarLoader;
                }
                JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
                File dataFolder = new File(server.getRunFolder(), "plugins" + File.separator + description.getName());
                plugin.init(server, description, dataFolder, candidate.file());
                manager.addPlugin(plugin);
                loaded.add(plugin);
            } catch (ReflectiveOperationException | ClassCastException | IOException | LinkageError e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + description.getFullName() + "'", e);
            }
        }
        for (Plugin plugin : loaded) {
            try {
                plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
                plugin.onLoad();
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error initializing " + plugin.getDescription().getFullName(), e);
            }
        }
        // Every loaded plugin is enabled right after the onLoad pass, and its load setting
        // (STARTUP or POSTWORLD) is never read. Bukkit instead enables STARTUP plugins before the
        // worlds load and POSTWORLD plugins after.
        for (Plugin plugin : loaded) manager.enablePlugin(plugin);
        return loaded;
    }

    /**
     * Dependencies first: depend (a missing one drops the plugin), softdepend (when present), loadbefore (the named
     * plugin waits). A cycle is broken at the first plugin left, with a warning.
     */
    private List<Candidate> order(List<Candidate> found) {
        Map<String, Candidate> byName = new LinkedHashMap<>();
        for (Candidate candidate : found) {
            String key = key(candidate.description().getName());
            if (byName.containsKey(key) || server.getPluginManager().getPlugin(key) != null) {
                server.getLogger().severe("Ambiguous plugin name '" + candidate.description().getName() + "' in " + candidate.file());
            } else {
                byName.put(key, candidate);
            }
        }
        boolean dropped = true;
        while (dropped) {
            dropped = false;
            for (Candidate candidate : List.copyOf(byName.values())) {
                List<String> missing = new ArrayList<>();
                for (String dep : candidate.description().getDepend()) {
                    if (!byName.containsKey(key(dep)) && server.getPluginManager().getPlugin(dep) == null) missing.add(dep);
                }
                if (!missing.isEmpty()) {
                    server.getLogger().severe("Could not load '" + candidate.file() + "': Unknown/missing dependency plugins: " + missing);
                    byName.remove(key(candidate.description().getName()));
                    dropped = true;
                }
            }
        }
        Map<String, Set<String>> needs = new LinkedHashMap<>();
        for (Map.Entry<String, Candidate> entry : byName.entrySet()) {
            Set<String> deps = needs.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
            PluginDescriptionFile d = entry.getValue().description();
            for (String dep : d.getDepend()) deps.add(key(dep));
            for (String dep : d.getSoftDepend()) deps.add(key(dep));
            for (String before : d.getLoadBefore()) needs.computeIfAbsent(key(before), k -> new HashSet<>()).add(entry.getKey());
        }
        List<Candidate> ordered = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (ordered.size() < byName.size()) {
            String next = null;
            for (String name : byName.keySet()) {
                if (!done.contains(name) && needs.get(name).stream().allMatch(dep -> done.contains(dep) || !byName.containsKey(dep))) {
                    next = name;
                    break;
                }
            }
            if (next == null) {
                next = byName.keySet().stream().filter(n -> !done.contains(n)).findFirst().orElseThrow();
                server.getLogger().warning("Circular plugin dependencies; loading '" + next + "' first");
            }
            done.add(next);
            ordered.add(byName.get(next));
        }
        return ordered;
    }

    private static String key(String name) { return name.replace(' ', '_').toLowerCase(Locale.ROOT); }

    /** One loader per jar; a class it lacks is looked up in the other plugin jars, as Paper's loaders do. */
    private final class JarLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        JarLoader(URL jar) { super(new URL[] {jar}, StandInServer.class.getClassLoader()); }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException e) {
                for (JarLoader other : jarLoaders) {
                    if (other == this) continue;
                    Class<?> found = other.findOwn(name);
                    if (found != null) return found;
                }
                throw e;
            }
        }

        private Class<?> findOwn(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try {
                    return findClass(name);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
    }
}
