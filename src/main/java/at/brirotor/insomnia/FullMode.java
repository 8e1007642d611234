/*
 * Starts the full gameplay mode only when a new enough Core is running, then builds the services
 * in dependency order and wires them together through callbacks and predicates. It registers their
 * listeners, commands, menus, placeholders and web page, and drives them all from one repeating
 * runtime timer. onEnable must run first, because it fills the fields that runtimeTick,
 * reloadRuntimeConfig and onDisable read, and any bootstrap failure disables the plugin instead of
 * leaving it half-started. Player state is loaded from persistence into FatigueService, changed by
 * the services each tick, and written back by periodic dirty flushes and a final save on disable.
 */
package at.brirotor.insomnia;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core._coreMethods.dataBaseHandler.DataBaseInterface;
import Brirotor.brirotor_core._parsersDebuggerEtc.debugger.DebugMessages;
import Brirotor.brirotor_core.schedule.TaskGroup;

import at.brirotor.insomnia.api.InsomniaApi;
import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.command.DreamCommand;
import at.brirotor.insomnia.command.InsomniaCommand;
import at.brirotor.insomnia.command.InsomniaCommands;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;
import at.brirotor.insomnia.core.TickGuard;
import at.brirotor.insomnia.dream.DreamService;
import at.brirotor.insomnia.integration.BloodMoonIntegration;
import at.brirotor.insomnia.integration.CityClaimIntegration;
import at.brirotor.insomnia.listener.GameplayListener;
import at.brirotor.insomnia.service.ActivityService;
import at.brirotor.insomnia.service.AfterimageService;
import at.brirotor.insomnia.service.CampfireRestService;
import at.brirotor.insomnia.service.EffectBudget;
import at.brirotor.insomnia.service.EffectRules;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.HallucinationService;
import at.brirotor.insomnia.service.InsomniaMobService;
import at.brirotor.insomnia.service.MicrosleepService;
import at.brirotor.insomnia.service.PersistenceService;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SecondWindService;
import at.brirotor.insomnia.service.SleepCounts;
import at.brirotor.insomnia.service.SleepDebtReminderService;
import at.brirotor.insomnia.service.SleepQualityService;
import at.brirotor.insomnia.service.SleepService;
import at.brirotor.insomnia.service.StimulantService;
import at.brirotor.insomnia.service.VisibilityLocks;
import at.brirotor.insomnia.service.WatcherService;
import at.brirotor.insomnia.sleep.SleepAccelerator;
import at.brirotor.insomnia.sleep.SleepDialog;
import at.brirotor.insomnia.storage.PlayerFileStore;
import at.brirotor.insomnia.storage.PlayerRecord;
import at.brirotor.insomnia.storage.SqlPlayerStore;
import at.brirotor.insomnia.storage.StorageSettings;
import at.brirotor.insomnia.ui.DreamMenu;
import at.brirotor.insomnia.ui.FatigueHud;
import at.brirotor.insomnia.ui.FatigueOverview;
import at.brirotor.insomnia.ui.FatiguePanel;
import at.brirotor.insomnia.ui.InsomniaMenu;
import at.brirotor.insomnia.ui.InsomniaWeb;
import at.brirotor.insomnia.ui.Messages;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The complete gameplay mode: fatigue, stimulants, dreams, the sleep effects,
 * menu and web page, wired to Brirotor Core.
 */
final class FullMode implements BrirotorInsomniaPlugin.Mode {
    private final JavaPlugin plugin;
    /**
     * Checked against the running Core by requiredCoreApiAvailable and quoted in the disable
     * message.
     */
    static final String MIN_CORE_VERSION = "0.84.0";

    /**
     * Set only after the Core check passes, and every later field is built from it, so a null api
     * means onEnable stopped early.
     */
    private API api;
    private CoreBridge core;
    private InsomniaConfig config;
    private PersistenceService persistence;
    private ActivityService activity;
    private FatigueService fatigue;
    private SleepService sleep;
    private StimulantService stimulants;
    private HallucinationService hallucinations;
    private MicrosleepService microsleep;
    private InsomniaMobService mobs;
    private RestedBonusService rested;
    private CampfireRestService campfire;
    private SleepDebtReminderService debtReminders;
    private EffectBudget effectBudget;
    private WatcherService watchers;
    private SecondWindService secondWind;
    private CityClaimIntegration city;
    private BloodMoonIntegration bloodMoon;
    /**
     * Owns the repeating timer and the main-thread hand-offs used by importPreflight and the MySQL
     * callback, so closing it in onDisable stops all of them.
     */
    private TaskGroup runtime;
    /**
     * Wall-clock millisecond time of the next periodic dirty flush, reset on enable and on reload
     * so a changed interval applies at once; with dirtyFlushSeconds 30 at time T it becomes
     * T+30000.
     */
    private long nextDirtyFlushAt;

    private Messages messages;
    private FatigueHud hud;
    private InsomniaWeb web;
    private DreamService dreams;
    private SleepAccelerator accelerator;
    /**
     * Stays null when the counts file could not be opened; runtimeTick, applyRankings and
     * onDisable all check for that.
     */
    private SleepCounts counts;

    FullMode(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onEnable() {
        // Refuse to start on a missing or too old Core.
        API hub = requiredCoreApiAvailable() ? CoreApi.api().orElse(null) : null;
        if (hub == null) {
            DebugMessages.high("[BrirotorInsomnia/BrirotorInsomniaPlugin] Brirotor Core " + safeCoreVersion()
                    + " is unavailable or too old; BrirotorInsomnia needs Core " + MIN_CORE_VERSION + " or newer and will be disabled.");
            // Disabling here happens before any service exists, so onDisable finds only null
            // fields and skips each cleanup step.
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return;
        }
        api = hub;
        api.admin().updates().spigot(plugin, 140006);
        // All wiring below sits in one try, so any RuntimeException lands in the final catch,
        // which disables the plugin.
        try {
        runtime = api.tasks().of(plugin, "runtime");
        core = new CoreBridge(api);
        if (!api.compat().server().hasDialogs()) {
            plugin.getLogger().info("Native dialogs unavailable; Insomnia menus and sleep choices use clickable chat.");
        }
        // runtimeTick passes every service tick through this guard under its own name, with
        // core::high as its reporting target.
        tickGuard = new TickGuard(core::high, 60_000L);

        // Bukkit writes the bundled config only when none exists, so InsomniaConfig below always
        // has a file to read.
        plugin.saveDefaultConfig();
        // Core supplies the language engine; this plugin registers its own keys.
        messages = new Messages(api.lang().register(plugin));
        config = new InsomniaConfig(plugin);
        // Each player's own volume setting comes from Core preferences and defaults to 100.0 when
        // unset.
        config.personalVolume(p ->
                api.settings().prefs().number(plugin, p, "hallucination_volume", 100.0));
        config.bindMessages(messages);
        config.bindFlags(InsomniaFlags.register(api, plugin, messages.lang()));
        // The backend choice reads config.storage() and the bridge in core, which is why this
        // follows both; a null result disables the plugin before any service can touch player
        // data.
        persistence = createPersistence(api);
        if (persistence == null) {
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return;
        }
        // Storage is loaded before any service that reads player state is built, and before the
        // online-player loop below calls fatigue.load.
        persistence.loadStorage();
        activity = new ActivityService(config);
        fatigue = new FatigueService(config, persistence, activity);
        fatigue.bindHistory(core);
        city = CityClaimIntegration.detect(plugin, core, config);
        bloodMoon = BloodMoonIntegration.detect(plugin, core, config);
        SleepQualityService sleepQuality = new SleepQualityService(config, city, bloodMoon);
        rested = new RestedBonusService(config, fatigue, activity);
        mobs = new InsomniaMobService(plugin, config, core, fatigue, bloodMoon, city);
        stimulants = new StimulantService(config, core, fatigue);
        stimulants.updateCoffeeRecipe(plugin);
        sleep = new SleepService(config, fatigue, persistence, sleepQuality, rested, stimulants, mobs);
        // FatigueService is built before SleepService but needs it, so the back-reference is bound
        // afterwards; this two-step order resolves the circular dependency.
        fatigue.bindSleepService(sleep);
        // Failure here is not fatal: counts stays null and sleep keeps working without counting
        // nights and dreams.
        try {
            // Counts live in Core's versioned JSON store.
            counts = new SleepCounts(api.data().versioned().open(plugin, api, SleepCounts.FOLDER, SleepCounts.FILE,
                    SleepCounts.Data.class, SleepCounts.SCHEMA, Map.of(), SleepCounts.Data::new), config::rankingsEnabled);
            sleep.counts(counts);
        } catch (Exception unreadable) {
            core.high("Nights and dreams are not counted (data/sleep-counts.json could not be opened): " + unreadable);
        }
        dreams = new DreamService(plugin, api, config, fatigue, activity, sleep);
        // A false result only skips the log line; the dream service stays built and is still
        // ticked, reloaded and shut down.
        if (dreams.enable()) {
            core.mid("Dream Realm enabled with Core-managed durable visits and rewards");
        }
        // A single lock set is shared by hallucinations, microsleep and the gameplay listener, and
        // it is cleared on disable.
        visibility = new VisibilityLocks(plugin);
        hallucinations = new HallucinationService(plugin, config, core, fatigue, sleep, visibility);
        microsleep = new MicrosleepService(plugin, config, core, fatigue, sleep, activity, visibility);
        effectBudget = new EffectBudget();
        Predicate<Player> calmVisuals = p -> api.settings().prefs().bool(plugin, p, "calm_visuals", false);
        // A player counts as away while dreaming, napping or in a microsleep; Second Wind and
        // hallucinations get this predicate, and debt reminders get an identical one.
        Predicate<UUID> away = id -> dreams.inDream(id) || dreams.napping(id) || microsleep.isActive(id);
        watchers = new WatcherService(plugin, core, config);
        secondWind = new SecondWindService(config, fatigue, away);
        microsleep.connect(effectBudget, calmVisuals);
        // Microsleep's own away test checks only dream and nap, leaving out its own active state.
        microsleep.awayWhen(id -> dreams.inDream(id) || dreams.napping(id));
        // Second Wind waits while the effect budget holds effects back
        // (calm, busy or in combat).
        secondWind.waitWhile(id -> {
            // Asks the budget as if a SLEEP_DEPRIVATION effect were due, passing whether a
            // container is open and whether activity reports combat; any verdict other than CALM,
            // BUSY or COMBAT lets Second Wind go ahead.
            EffectRules.Verdict verdict = effectBudget.verdict(id, System.currentTimeMillis(),
                    InsomniaStage.SLEEP_DEPRIVATION, effectBudget.containerOpen(id),
                    activity.inCombat(id, System.currentTimeMillis()));
            return verdict == EffectRules.Verdict.CALM || verdict == EffectRules.Verdict.BUSY
                    || verdict == EffectRules.Verdict.COMBAT;
        });
        watchers.cues(config::cue);
        AfterimageService afterimages = new AfterimageService(plugin, core, config);
        afterimages.cues(config::cue);
        hallucinations.connect(activity, effectBudget, afterimages, watchers, microsleep, secondWind, calmVisuals, away);
        campfire = new CampfireRestService(config, fatigue, sleep, activity, api.compat().platform());
        // Campfire rest treats a player who is in a microsleep as busy.
        campfire.busyWhen(microsleep::isActive);
        debtReminders = new SleepDebtReminderService(config, fatigue,
                p -> api.settings().prefs().bool(plugin, p, SleepDebtReminderService.PREFERENCE, true),
                id -> dreams.inDream(id) || dreams.napping(id) || microsleep.isActive(id));
        // Removes mobs and watchers left over from an earlier run before any new ones can spawn.
        mobs.cleanupOrphans();
        watchers.cleanupOrphans();
        // Players already online, e.g. after a reload.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            microsleep.restoreAfterCrash(player);
            fatigue.load(player, System.currentTimeMillis());
            activity.join(player);
            effectBudget.calm(player.getUniqueId(), System.currentTimeMillis());
        }

        GameplayListener gameplay = new GameplayListener(plugin, api, config, fatigue, activity,
                sleep, stimulants, hallucinations, microsleep, mobs, rested, visibility);
        plugin.getServer().getPluginManager().registerEvents(gameplay, plugin);
        gameplay.effects(effectBudget, watchers);
        // Block and shared events also go through Core's priority stages, not only through the
        // Bukkit registration above.
        gameplay.handleBlockEvents(api.priority().stages());
        gameplay.handleSharedEvents(api.priority().stages());
        plugin.getServer().getPluginManager().registerEvents(dreams, plugin);
        dreams.handleSharedEvents(api.priority().stages());
        accelerator = new SleepAccelerator(plugin, api, config, messages);
        // The accelerator can consult SleepService through this reference; apply is called again
        // on every reload.
        accelerator.waitingForRest(sleep::wakingOnRecovery);
        accelerator.apply();
        plugin.getServer().getPluginManager().registerEvents(accelerator, plugin);
        SleepDialog sleepDialog = new SleepDialog(plugin, api, config, messages,
                accelerator, dreams, fatigue);
        plugin.getServer().getPluginManager().registerEvents(sleepDialog, plugin);
        hud = new FatigueHud(plugin, api.web().clientUi(), messages, fatigue, config::restedDurationMillis);
        hud.enabledWhen(config::clientHudEnabled);
        plugin.getServer().getPluginManager().registerEvents(hud, plugin);
        // Stage changes show up on the HUD right away.
        gameplay.stageToasts(hud::stageChanged);

        InsomniaMenu menu = new InsomniaMenu(plugin, api, messages, fatigue, sleep,
                rested, this::reloadRuntimeConfig);
        menu.enabledWhen(config::menuEnabled);
        InsomniaCommand command = new InsomniaCommand(config, fatigue, sleep, hallucinations, mobs, rested,
                this::reloadRuntimeConfig, menu);
        command.importPreflight(this::importPreflight);
        FatigueOverview overview = new FatigueOverview(plugin, api, messages, fatigue, sleep, rested, campfire);
        overview.enabledWhen(config::adminToolsEnabled);
        overview.menu(menu);
        // Menu and command each hold a reference to the other, so both must exist before they are
        // linked here.
        menu.context(command::contextLines);
        menu.dreams(new DreamMenu(plugin, api, messages, dreams, config, menu));
        menu.overview(overview);
        command.overview(overview);
        command.campfire(campfire);
        // From here on each optional Core registration has its own try, so one failing feature is
        // logged and the rest still register.
        try {
            overview.registerPlayerMenu(config);
            core.mid("Fatigue entry registered in the Core player menu");
        } catch (RuntimeException failure) {
            core.high("Player menu entry could not be registered: " + failure);
        }
        registerCommands(command, new DreamCommand(dreams));
        // Publishes FatigueService as the InsomniaApi service for other plugins; unregisterAll in
        // onDisable removes it again.
        plugin.getServer().getServicesManager().register(InsomniaApi.class, fatigue,
                plugin, ServicePriority.Normal);
        try {
            InsomniaPlaceholders.register(api.placeholders(), plugin, messages.lang(), config,
                    fatigue, sleep, rested);
        } catch (RuntimeException failure) {
            core.high("Placeholders could not be registered: " + failure);
        }
        // Runs after placeholders are registered and after counts was opened or left null, since
        // the ranking setup receives both.
        applyRankings();

        // A failed web page registration is logged and does not stop the plugin.
        if (config.webPageEnabled()) {
            try {
                InsomniaWeb page = new InsomniaWeb(plugin, api.web(), messages, fatigue, sleep,
                        rested, config::stageThresholds);
                page.register();
                plugin.getServer().getPluginManager().registerEvents(page, plugin);
                // Assigned only after both the page and its event registration succeeded.
                web = page;
            } catch (RuntimeException failure) {
                core.high("Web page could not be registered: " + failure);
            }
        }
        try {
            FatiguePanel panel = new FatiguePanel(plugin, api, messages, fatigue, sleep, rested);
            panel.enabledWhen(config::menuEnabled);
            menu.register(panel, web);
            if (config.tutorialEnabled()) api.registerTutorial(plugin);
        } catch (RuntimeException failure) {
            api.debug().messages().high(
                    "[BrirotorInsomnia/BrirotorInsomniaPlugin] Could not register the menu and settings with Core", failure);
        }
        try {
            sleepDialog.registerSettings();
        } catch (RuntimeException failure) {
            core.high("Sleep settings could not be registered: " + failure);
        }
        try {
            InsomniaConfigEditor.register(plugin, api.settings().config(),
                    messages.lang(), this::reloadRuntimeConfig);
        } catch (RuntimeException failure) {
            api.debug().messages().high("[BrirotorInsomnia/BrirotorInsomniaPlugin] Config editor registration failed", failure);
        }
        logConfigWarnings();
        // The first periodic flush is scheduled one full interval after enable.
        nextDirtyFlushAt = System.currentTimeMillis() + config.dirtyFlushSeconds() * 1000L;
        // A 20-tick delay and period run runtimeTick about once per second at the normal tick
        // rate.
        runtime.timer(20L, 20L, this::runtimeTick);
        core.mid("Enabled; city=" + city.available() + ", bloodMoon=" + bloodMoon.available());
        } catch (RuntimeException failure) {
            // Report the cause and disable instead of running half-started.
            if (core != null) core.high("Bootstrap failed: "
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage());
            api.debug().messages().high("[BrirotorInsomnia/BrirotorInsomniaPlugin] BrirotorInsomnia start failed: " + failure.getMessage());
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Plan-only import preflight: reads the local player file, checks it
     * against MySQL and reports the counts. A storage problem reports a
     * message instead.
     */
    private void importPreflight(CommandSender sender) {
        try {
            // The file is read on the calling thread and only the SQL comparison runs off it; a
            // missing file gives an empty list, so every count comes from the database side.
            List<PlayerRecord> records = PlayerFileStore.exists(plugin.getDataFolder().toPath())
                    ? List.copyOf(PlayerFileStore.open(plugin, api).readAll()) : List.of();
            StorageSettings settings = config.storage();
            DataBaseInterface database = api.database();
            // thenApplyAsync runs on the common pool; orElseThrow turns a missing data source into
            // an exception that reaches whenComplete as its error.
            database.sharedReady().thenApplyAsync(source -> {
                SqlPlayerStore store = new SqlPlayerStore(database, source.orElseThrow(),
                        settings.tablePrefix(), settings.serverId(), "preflight");
                try {
                    return store.preflight(records);
                } catch (SQLException error) {
                    // SQLException is checked, so it is wrapped to leave the lambda and arrive at
                    // whenComplete as the error.
                    throw new CompletionException(error);
                }
            }).whenComplete((plan, error) -> runtime.now(() -> {
                if (error != null) {
                    sender.sendMessage(config.message(sender, "dream.storage_unavailable"));
                } else {
                    sender.sendMessage(config.message(sender, "import_plan",
                            "missing", plan.missing().size(), "existing", plan.existing().size()));
                }
            }));
        } catch (Exception failure) {
            // Catches failures raised before the async chain starts, such as reading the player
            // file.
            sender.sendMessage(config.message(sender, "dream.storage_unavailable"));
        }
    }

    private PersistenceService createPersistence(API api) {
        StorageSettings storage = config.storage();
        // The file store is opened lazily through this Callable rather than here.
        Callable<PlayerFileStore> files = () -> PlayerFileStore.open(plugin, api);
        // With MySQL off, the file store is the only backend.
        if (!storage.mysql()) return new PersistenceService(plugin, core, files);
        return PersistenceService.mysql(plugin, core, files, storage, api.database().sharedReady(),
                task -> { try { if (plugin.isEnabled()) runtime.now(task); } catch (IllegalStateException ignored) {} },
                reason -> {
                    // Disable instead of falling back, so no player data is
                    // written to another backend.
                    api.debug().messages().high("[BrirotorInsomnia/BrirotorInsomniaPlugin] MySQL storage unavailable (" + reason
                            + "); BrirotorInsomnia is disabled so no player data is written elsewhere.");
                    plugin.getServer().getPluginManager().disablePlugin(plugin);
                });
    }

    private void logConfigWarnings() {
        // Called after every reload too, so warnings reflect the current configuration.
        for (String warning : stimulants.warnings()) core.high(warning);
        for (String warning : mobs.warnings()) core.high(warning);
    }

    /** Whether the running Core is at least {@link #MIN_CORE_VERSION}. */
    static boolean requiredCoreApiAvailable() {
        try {
            return CoreApi.atLeast(MIN_CORE_VERSION);
        } catch (LinkageError tooOld) { return false; }
    }

    private void registerCommands(InsomniaCommand command, DreamCommand dreamCommand) {
        for (var spec : InsomniaCommands.specs(command, dreamCommand, config))
            api.command().register(plugin, messages.lang(), spec);
    }

    /** Core's version for diagnostics, tolerant of an old Core jar. */
    static String safeCoreVersion() {
        try { return CoreApi.version(); } catch (LinkageError tooOld) { return "< 0.11.0"; }
    }

    /** Whether a class can be found through the given loader. */
    static boolean hasClass(String name, ClassLoader loader) {
        // Passing false loads the class without running its static initialiser.
        try { Class.forName(name, false, loader); return true; }
        catch (ClassNotFoundException | LinkageError absent) { return false; }
    }

    private TickGuard tickGuard;

    private VisibilityLocks visibility;

    /**
     * Each service tick shares one now and runs through the guard; dreams, Second Wind, HUD and
     * web are null-checked because they may not exist. Pending quit saves flush every tick, while
     * the full dirty flush waits for its interval.
     */
    private void runtimeTick() {
        long now = System.currentTimeMillis();
        if (dreams != null) tickGuard.run("dreams", now, () -> dreams.tick(now));
        tickGuard.run("stimulants", now, () -> stimulants.tick(now));
        tickGuard.run("sleep", now, () -> sleep.tick(now));
        tickGuard.run("fatigue", now, () -> fatigue.tick(now));
        tickGuard.run("rested", now, () -> rested.tick(now));
        tickGuard.run("campfire", now, () -> campfire.tick(now));
        tickGuard.run("debt-reminders", now, () -> debtReminders.tick(now));
        tickGuard.run("hallucinations", now, () -> hallucinations.tick(now));
        tickGuard.run("microsleep", now, () -> microsleep.tick(now));
        if (secondWind != null) tickGuard.run("second-wind", now,
                () -> secondWind.tick(now));
        tickGuard.run("mobs", now, () -> mobs.tick(now));
        if (hud != null) tickGuard.run("hud", now, hud::tick);
        if (web != null) tickGuard.run("web", now, () -> web.tick(now));
        tickGuard.run("quit-saves", now, () -> persistence.flushPending(now));
        // The next time is set from the actual now, not the planned time, so late ticks never
        // bunch flushes; with 30 s, a flush at T+30500 sets the next one to T+60500.
        if (now >= nextDirtyFlushAt) {
            nextDirtyFlushAt = now + config.dirtyFlushSeconds() * 1000L;
            tickGuard.run("persistence", now,
                    () -> persistence.flushDirty(fatigue.states()));
            if (counts != null) tickGuard.run("sleep-counts", now, counts::flush);
        }
    }

    private void applyRankings() {
        // A reload that reaches this before enable finished finds api or config unset and returns
        // without doing anything.
        if (api == null || config == null) return;
        boolean has;
        // An older Core that cannot answer has is treated as lacking rankings.
        try { has = CoreApi.has("placeholder-rankings"); }
        catch (RuntimeException | LinkageError old) { has = false; }
        InsomniaPlaceholders.rankings(api.placeholders(), plugin, has,
                config.rankingsEnabled(), config.sleepEnabled(), config.dreamEnabled(),
                counts, messages == null ? null : messages.lang(),
                core == null ? null : core::high);
    }

    @Override
    public void reloadRuntimeConfig() {
        // Command visibility before the reload; commands are refreshed if it changes.
        var listed = InsomniaCommands.visibility(config);
        try {
            config.reload();
        } catch (IllegalArgumentException invalid) {
            plugin.getLogger().severe("Reload rejected, previous configuration stays active"
                    + " (no file was changed): " + invalid.getMessage());
            // Rethrown so the caller sees the rejection; no service below has been touched yet.
            throw invalid;
        }
        stimulants.reload();
        stimulants.updateCoffeeRecipe(plugin);
        mobs.reload();
        if (dreams != null) dreams.reload();
        if (accelerator != null) accelerator.apply();
        if (messages != null) messages.reload();
        applyRankings();
        logConfigWarnings();
        nextDirtyFlushAt = System.currentTimeMillis() + config.dirtyFlushSeconds() * 1000L;
        // Core's command list is rebuilt only when the visible command set differs from before.
        if (api != null && !listed.equals(InsomniaCommands.visibility(config))) api.command().refresh();
        core.mid("Configuration reloaded");
    }

    @Override
    public void onDisable() {
        // Stop scheduled work first.
        if (runtime != null) runtime.close();
        // Skipped when enable stopped before the stimulant service was created.
        if (stimulants != null) Bukkit.removeRecipe(new NamespacedKey(plugin, "coffee"));
        if (accelerator != null) accelerator.shutdown();
        if (dreams != null) dreams.shutdown();
        if (microsleep != null) microsleep.shutdown();
        if (sleep != null) sleep.shutdown();
        if (mobs != null) mobs.shutdown();
        if (hallucinations != null) hallucinations.shutdown();
        if (visibility != null) visibility.clear();
        // Histories are saved per online player before the full state save, each in its own try so
        // one failure does not skip the other.
        if (persistence != null && fatigue != null) {
            try {
                plugin.getServer().getOnlinePlayers().forEach(fatigue::saveHistory);
            } catch (RuntimeException failure) {
                core.high("Could not save player history: " + failure.getMessage());
            }
            try {
                persistence.saveAll(fatigue.states());
            } catch (RuntimeException failure) {
                if (core != null) core.high("Final persistence flush failed: "
                        + failure.getClass().getSimpleName());
            }
        }
        // counts is flushed last, separately, because it lives in its own store.
        if (counts != null) {
            try {
                counts.flush();
            } catch (RuntimeException failure) {
                if (core != null) core.high("Sleep counts not saved: "
                        + failure.getClass().getSimpleName());
            }
        }
        // Removes the InsomniaApi registration along with any other services the plugin
        // registered.
        plugin.getServer().getServicesManager().unregisterAll(plugin);
        if (core != null) core.mid("Disabled cleanly");
    }
}
