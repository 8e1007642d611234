package at.brirotor.insomnia;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

import standin.server.Actions;
import standin.server.StandInServer;
import standin.server.world.StandInPlayer;

/**
 * An in-process stand-in server for tests: a fresh temp run folder (the core's web server on port 0), the core (unless
 * booted without it) and the plugin loaded from the test class path. Output is kept until read.
 */
public final class ServerHarness implements AutoCloseable {
    private final Path run;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Handler logHandler = new Handler() {
        private final SimpleFormatter format = new SimpleFormatter();
        @Override public void publish(LogRecord record) { log.add("[" + record.getLevel() + "] " + format.formatMessage(record)); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    public final StandInServer server;
    public final Actions actions;
    private final boolean withCore;
    private boolean restarted;

    private ServerHarness(boolean withCore, String... settings) throws IOException {
        this(null, "", withCore, settings);
    }

    /** folder null: a fresh temp run folder whose core config.yml gets the coreConfig lines; else that folder as it is. */
    private ServerHarness(Path folder, String coreConfig, boolean withCore, String... settings) throws IOException {
        this.withCore = withCore;
        run = folder != null ? folder : Files.createTempDirectory("insomnia-run");
        if (folder == null) {
            Path core = run.resolve("plugins/brirotor_core/config.yml");
            Files.createDirectories(core.getParent());
            Files.writeString(core, "web:\n  port: 0\n" + coreConfig);
        }
        if (settings.length > 0) configure(run.resolve("plugins/BrirotorInsomnia/config.yml"), settings);
        server = StandInServer.start(run.toFile());
        Logger.getLogger("").addHandler(logHandler);
        actions = new Actions(server);
        ClassLoader loader = ServerHarness.class.getClassLoader();
        server.loadPluginsFrom(withCore ? loader : withoutCore(loader));
    }

    public static ServerHarness boot() throws IOException { return new ServerHarness(true); }

    /** Boots with the bundled config.yml changed by "path=value" settings (values read as YAML). */
    public static ServerHarness boot(String... settings) throws IOException { return new ServerHarness(true, settings); }

    /** Boots with YAML lines added to the core's config.yml (e.g. database.shared) and the plugin settings. */
    public static ServerHarness bootCore(String coreConfig, String... settings) throws IOException {
        return new ServerHarness(null, coreConfig, true, settings);
    }

    /** Stops this server and boots a new one on the same run folder; settings given: the plugin config is rewritten. */
    public ServerHarness restart(String... settings) throws IOException {
        restarted = true;
        try {
            server.shutdown();
        } finally {
            Logger.getLogger("").removeHandler(logHandler);
        }
        return new ServerHarness(run, "", withCore, settings);
    }

    private static void configure(Path file, String... settings) throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = ServerHarness.class.getResourceAsStream("/config.yml")) {
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String setting : settings) {
                int at = setting.indexOf('=');
                config.set(setting.substring(0, at), new Yaml().load(setting.substring(at + 1)));
            }
        } catch (InvalidConfigurationException e) {
            throw new IOException(e);
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, config.saveToString());
    }

    /** Without the core the plugin runs its lite mode. */
    public static ServerHarness bootWithoutCore() throws IOException { return new ServerHarness(false); }

    /** Hides the core's plugin.yml; classes and other resources come from the same class path. */
    private static ClassLoader withoutCore(ClassLoader parent) {
        return new ClassLoader(parent) {
            @Override public Enumeration<URL> getResources(String name) throws IOException {
                List<URL> urls = Collections.list(super.getResources(name));
                if (name.equals("plugin.yml")) urls.removeIf(url -> {
                    try (InputStream in = url.openStream()) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\nname: brirotor_core");
                    } catch (IOException e) {
                        return false;
                    }
                });
                return Collections.enumeration(urls);
            }
        };
    }

    public StandInPlayer join(String name) { return actions.join(name); }

    public boolean cmd(String player, String line) { return actions.cmd(player, line); }

    public boolean console(String line) { return actions.console(line.startsWith("/") ? line.substring(1) : line); }

    public void tick(int ticks) { actions.tick(ticks); }

    public void waitSeconds(double seconds) { actions.waitSeconds(seconds); }

    /** The player's lines since the last read ("chat: ...", "actionbar: ...", ...). */
    public List<String> output(String player) { return actions.output(player); }

    public List<String> consoleOutput() { return actions.consoleOutput(); }

    /** The number n of the button "[n] <label>" in the lines (the last one wins), for click(); fails if absent. */
    public static int button(List<String> lines, String label) {
        Pattern pattern = Pattern.compile("\\[(\\d+)] " + Pattern.quote(label));
        int found = -1;
        for (String line : lines) for (Matcher m = pattern.matcher(line); m.find(); ) found = Integer.parseInt(m.group(1));
        if (found < 0) throw new AssertionError("no button '" + label + "' in " + lines);
        return found;
    }

    /** Log lines so far, as "[LEVEL] message". */
    public List<String> log() { synchronized (log) { return List.copyOf(log); } }

    @Override public void close() throws IOException {
        if (restarted) return;
        try {
            server.shutdown();
        } finally {
            Logger.getLogger("").removeHandler(logHandler);
            try (Stream<Path> files = Files.walk(run)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
