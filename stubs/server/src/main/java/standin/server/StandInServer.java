// Stand-in server (host): the Server in memory - worlds, online players, plugins, services, scheduler, console
// commands and recipes. Tests drive it directly: start, loadPluginsFrom, tick, join, quit, shutdown.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import standin.server.world.Screen;
import standin.server.world.StandInBlockData;
import standin.server.world.StandInBossBar;
import standin.server.world.StandInDataContainer;
import standin.server.world.StandInItemFactory;
import standin.server.world.StandInPlayer;
import standin.server.world.StandInWorld;

/**
 * The online-player list is a snapshot taken under the lock, so a caller's copy does not follow
 * later joins or quits, unlike CraftBukkit, where getOnlinePlayers gives a live unmodifiable view
 * of the players.
 */
public final class StandInServer implements Server {
    public static final String MAIN_WORLD = "world";
    private final File runFolder;
    private final Logger logger = Logger.getLogger("Server");
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Console console = new Console();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final StandInItemFactory itemFactory = new StandInItemFactory();
    private final PluginLoader loader = new PluginLoader(this);
    private final Sleep sleep = new Sleep();
    private volatile Thread mainThread;

    private StandInServer(File runFolder) { this.runFolder = runFolder; }

    /** Boots a server on the calling thread (its main thread) with the world "world"; no plugins yet. */
    public static StandInServer start(File runFolder) {
        ConsoleLog.install();
        StandInServer server = new StandInServer(runFolder.getAbsoluteFile());
        server.mainThread = Thread.currentThread();
        StandInPlayer.forgetAll();
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator(MAIN_WORLD));
        return server;
    }

    public File getRunFolder() { return runFolder; }

    /** Loads and enables the plugin jars in <run>/plugins/. */
    public List<Plugin> loadPlugins() { return loader.loadJars(new File(runFolder, "plugins")); }

    /** Loads and enables every plugin whose plugin.yml the class loader sees. */
    public List<Plugin> loadPluginsFrom(ClassLoader classLoader) { return loader.loadFrom(classLoader); }

    /** One tick: the due scheduler tasks, each world's sleep check and tick, then each player's tick (sleep). */
    public void tick() {
        scheduler.heartbeat();
        for (StandInWorld world : worldList()) {
            sleep.tick(world);
            world.tick();
        }
        for (StandInPlayer player : getOnlinePlayers()) net.minecraft.world.entity.player.Player.tick(player);
    }

    /** A player (offline-mode UUID from the name) joins the main world; PlayerJoinEvent fires. */
    public StandInPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        synchronized (players) {
            if (players.containsKey(id)) throw new IllegalStateException(name + " is already online");
        }
        boolean known = StandInPlayer.lastKnown(id) != null;
        StandInPlayer player = new StandInPlayer(worlds.get(MAIN_WORLD), name, id);
        if (!known) loadPlayerData(player);
        player.getWorld().addEntity(player);
        synchronized (players) {
            players.put(id, player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        pluginManager.callEvent(event);
        broadcast(event.getJoinMessage());
        return player;
    }

    /** A sleeper leaves its bed first (PlayerBedLeaveEvent, as Paper's disconnect); PlayerQuitEvent fires, then the player leaves its world. */
    public void quit(Player player) {
        StandInPlayer online;
        synchronized (players) {
            online = players.get(player.getUniqueId());
        }
        if (online == null) return;
        if (online.isSleeping()) ServerPlayer.stopSleepInBed(online);
        PlayerQuitEvent event = new PlayerQuitEvent(online, "§e" + online.getName() + " left the game");
        pluginManager.callEvent(event);
        savePlayerData(online);
        online.getWorld().removeEntity(online);
        synchronized (players) {
            players.remove(online.getUniqueId());
        }
        broadcast(event.getQuitMessage());
    }

    private void broadcast(String message) {
        if (message == null) return;
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
    }

    /** Disables the plugins (in reverse order), drops pending tasks and waits briefly for running async ones. */
    public void shutdown() {
        pluginManager.disablePlugins();
        getOnlinePlayers().forEach(this::savePlayerData);
        scheduler.shutdown(5000);
    }

    /** As a server's player data file: the player's persistent data (PDC) in <run>/playerdata/<uuid>.properties. */
    private File playerDataFile(Player player) {
        return new File(runFolder, "playerdata/" + player.getUniqueId() + ".properties");
    }

    private void savePlayerData(StandInPlayer player) {
        Properties data = new Properties();
        data.putAll(((StandInDataContainer) player.getPersistentDataContainer()).toStrings());
        File file = playerDataFile(player);
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            data.store(out, player.getName());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save the data of " + player.getName(), e);
        }
    }

    private void loadPlayerData(StandInPlayer player) {
        File file = playerDataFile(player);
        if (!file.isFile()) return;
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            data.load(in);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read the data of " + player.getName(), e);
            return;
        }
        Map<String, String> saved = new LinkedHashMap<>();
        data.forEach((k, v) -> saved.put((String) k, (String) v));
        ((StandInDataContainer) player.getPersistentDataContainer()).putStrings(saved);
    }

    /** The shapeless recipe whose ingredients are exactly the grid's items (one per non-empty slot), or null. */
    public Recipe getCraftingRecipe(ItemStack[] craftingMatrix, World world) {
        // Only shapeless recipes are matched, by material alone, and the world argument is
        // ignored, unlike Bukkit, which also matches shaped recipes in the grid.
        List<Material> grid = new ArrayList<>();
        for (ItemStack stack : craftingMatrix) if (stack != null && !stack.getType().isAir()) grid.add(stack.getType());
        grid.sort(Comparator.naturalOrder());
        for (Recipe recipe : recipeList()) {
            if (!(recipe instanceof ShapelessRecipe shapeless)) continue;
            List<Material> need = new ArrayList<>(shapeless.getIngredientList().stream().map(ItemStack::getType).toList());
            need.sort(Comparator.naturalOrder());
            if (need.equals(grid)) return recipe;
        }
        return null;
    }

    private List<Recipe> recipeList() {
        synchronized (recipes) {
            return new ArrayList<>(recipes.values());
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return commandMap.tabComplete(sender, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
    }

    private List<StandInWorld> worldList() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    // ---- Server

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) return player;
        for (StandInWorld world : worldList()) {
            Entity entity = world.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worldList()); }

    @Override
    public World getWorld(String name) {
        for (StandInWorld world : worldList()) if (world.getName().equalsIgnoreCase(name)) return world;
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (StandInWorld world : worldList()) if (world.getUID().equals(uid)) return world;
        return null;
    }

    /** Returns the loaded world of that name, or makes it (its UUID follows from the name). */
    @Override
    public World createWorld(WorldCreator creator) {
        synchronized (worlds) {
            World existing = getWorld(creator.name());
            if (existing != null) return existing;
            // The world UUID follows from the name alone, so it is the same on every run, unlike a
            // real server, which gives a new world a random UUID and keeps it with the world's
            // files.
            UUID uid = UUID.nameUUIDFromBytes(("StandInWorld:" + creator.name()).getBytes(StandardCharsets.UTF_8));
            // Only the creator's name, generator, seed and environment are used; other settings
            // such as world type or structures are ignored, unlike Bukkit, which applies them when
            // it makes the world.
            StandInWorld world = new StandInWorld(creator.name(), uid, creator.generator(), creator.seed());
            world.setEnvironment(creator.environment());
            worlds.put(creator.name(), world);
            return world;
        }
    }

    @Override
    public SimplePluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public ServicesManager getServicesManager() { return servicesManager; }

    @Override
    public Console getConsoleSender() { return console; }

    @Override
    public SimpleCommandMap getCommandMap() { return commandMap; }

    /** Runs a command line (a leading "/" is dropped); an unknown command is reported to the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        try {
            if (commandMap.dispatch(sender, line)) return true;
        } catch (CommandException ex) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause());
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are dropped, unlike Bukkit, which creates the bar with each given flag already
        // set.
        return new StandInBossBar(title, color, style);
    }

    @Override
    public BlockData createBlockData(String data) { return StandInBlockData.parse(data); }

    @Override
    public ItemFactory getItemFactory() { return itemFactory; }

    /** Paper refuses a second recipe with the same key. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) throw new IllegalArgumentException("Recipe has no key: " + recipe);
        synchronized (recipes) {
            if (recipes.containsKey(keyed.getKey())) throw new IllegalStateException("Duplicate recipe ignored with ID " + keyed.getKey());
            recipes.put(keyed.getKey(), recipe);
        }
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.remove(key) != null;
        }
    }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /** The server console: has every permission; what it is sent is kept until takeOutput(). */
    public final class Console implements ConsoleCommandSender {
        private final List<String> output = new ArrayList<>();

        @Override
        public void sendMessage(String message) { record(Screen.strip(message)); }

        @Override
        public void sendMessage(Component message) { record(Screen.render(message)); }

        private synchronized void record(String line) { output.add(line); }

        /** Returns and clears the lines sent since the last call. */
        public synchronized List<String> takeOutput() {
            List<String> lines = List.copyOf(output);
            output.clear();
            return lines;
        }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    }

    /** Log records go to standard output as "[LEVEL] [logger] message". */
    static final class ConsoleLog extends Handler {
        private static final SimpleFormatter FORMAT = new SimpleFormatter();
        private static boolean installed;

        static synchronized void install() {
            if (installed) return;
            installed = true;
            Logger root = Logger.getLogger("");
            for (Handler handler : root.getHandlers()) root.removeHandler(handler);
            root.addHandler(new ConsoleLog());
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "Server" : record.getLoggerName();
            StringBuilder line = new StringBuilder("[").append(record.getLevel()).append("] [").append(name).append("] ")
                    .append(FORMAT.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
            }
            synchronized (System.out) {
                System.out.println(line);
            }
        }

        @Override
        public void flush() { System.out.flush(); }

        @Override
        public void close() {
        }
    }
}
