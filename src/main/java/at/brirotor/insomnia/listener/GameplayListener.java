/*
 * Turns Bukkit gameplay callbacks into calls on the insomnia services: fatigue, activity, sleep,
 * stimulants, hallucinations, microsleep, mobs, rested bonus and visibility. Some handlers are
 * registered directly through @EventHandler annotations. Others are registered as plain methods
 * through the staged EventStages dispatcher in handleSharedEvents and handleBlockEvents, each at a
 * chosen stage. The effect budget, the watcher service and the stage toast handler arrive after
 * construction, so every use of them first checks for null. An active microsleep is the shared
 * state that several handlers consult to enforce movement, block sneaking and inventories, or end
 * it.
 */
package at.brirotor.insomnia.listener;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStage;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStages;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.event.InsomniaStageChangeEvent;
import at.brirotor.insomnia.service.ActivityService;
import at.brirotor.insomnia.service.CampfireRestService;
import at.brirotor.insomnia.service.EffectBudget;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.HallucinationService;
import at.brirotor.insomnia.service.InsomniaMobService;
import at.brirotor.insomnia.service.MicrosleepService;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SleepService;
import at.brirotor.insomnia.service.StimulantService;
import at.brirotor.insomnia.service.VisibilityLocks;
import at.brirotor.insomnia.service.WatcherService;
import at.brirotor.insomnia.sleep.SkipReasons;
import at.brirotor.insomnia.ui.ChatLinks;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Gathers raw Bukkit callbacks and routes them to the insomnia services.
 */
public final class GameplayListener implements Listener {

    /**
     * Hook that may show a stage change as a toast. Returning true means the toast was shown, and
     * onStageChange then sends no chat message.
     */
    @FunctionalInterface
    public interface StageToasts {
        boolean show(Player player, InsomniaStage stage, String messageKey);
    }

    private final InsomniaConfig config;
    private final JavaPlugin plugin;
    private final API api;
    /**
     * Stays null until stageToasts is called; while null, stage changes always go to chat.
     */
    private StageToasts stageToasts;
    private final FatigueService fatigue;
    private final ActivityService activity;
    private final SleepService sleep;
    private final StimulantService stimulants;
    private final HallucinationService hallucinations;
    private final MicrosleepService microsleep;
    private final InsomniaMobService mobs;
    private final RestedBonusService rested;
    private final VisibilityLocks visibility;
    /**
     * Null until effects is called; every handler that uses it checks for null first.
     */
    private EffectBudget budget;
    /**
     * Null until effects is called; onEntityDeath and onEntitiesLoad then skip the watcher checks.
     */
    private WatcherService watchers;

    /**
     * Takes every service except the effect budget, watchers and stage toasts, which are supplied
     * later through effects and stageToasts.
     */
    public GameplayListener(final JavaPlugin plugin,final API api, final InsomniaConfig config, final FatigueService fatigue,
                            final ActivityService activity, final SleepService sleep,
                            final StimulantService stimulants, final HallucinationService hallucinations,
                            final MicrosleepService microsleep, final InsomniaMobService mobs,
                            final RestedBonusService rested, final VisibilityLocks visibility) {
        this.visibility = visibility;
        this.plugin = plugin;
        this.api = api;
        this.config = config;
        this.fatigue = fatigue;
        this.activity = activity;
        this.sleep = sleep;
        this.stimulants = stimulants;
        this.hallucinations = hallucinations;
        this.microsleep = microsleep;
        this.mobs = mobs;
        this.rested = rested;
    }

    /**
     * Sets the effect budget and the watcher service; until then both are absent
     * and the handlers that use them skip that part.
     */
    public void effects(final EffectBudget budget, final WatcherService watchers) {
        this.budget = budget;
        this.watchers = watchers;
    }

    /**
     * Marks the player as busy at the current wall-clock time for the effect budget, and does
     * nothing while no budget is set.
     */
    private void busy(final Player player) {
        if (budget != null) {
            budget.busy(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Lowest priority, so a microsleep interrupted by a crash is restored before
     * other handlers see the join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinRestore(final PlayerJoinEvent event) {
        microsleep.restoreAfterCrash(event.getPlayer());
    }

    // ------------------------------------------------------------------
    // Sessions

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        // Runs at MONITOR, after the LOWEST onJoinRestore, so fatigue and activity are loaded only
        // once any crashed microsleep has been restored. One timestamp is shared by fatigue load,
        // activity join and budget calm.
        long now = System.currentTimeMillis();
        fatigue.load(event.getPlayer(), now);
        activity.join(event.getPlayer(), now);
        mobs.hideFrom(event.getPlayer());
        if (budget != null) {
            budget.calm(event.getPlayer().getUniqueId(), now);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Tears the player's state down across every service: the microsleep first, then any sleep
        // in progress, owned mobs, hallucination visibility, budget data, visibility locks against
        // everyone still online, activity, and finally fatigue.
        Player player = event.getPlayer();
        microsleep.disconnect(player);
        sleep.stop(player, false);
        mobs.clearOwner(player.getUniqueId());
        hallucinations.restoreVisibility(player.getUniqueId());
        if (budget != null) {
            budget.forget(player.getUniqueId());
        }
        visibility.forget(player, Bukkit.getOnlinePlayers());
        activity.quit(player.getUniqueId());
        fatigue.unload(player);
    }

    // ------------------------------------------------------------------
    // Activity

    @EventHandler(ignoreCancelled = true)
    public void onSprint(final PlayerToggleSprintEvent event) {
        // ignoreCancelled skips cancelled toggles. The sprint flag is recorded both when sprinting
        // starts and when it stops, and each toggle also counts as input.
        activity.sprint(event.getPlayer().getUniqueId(), event.isSprinting());
        activity.input(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Moving into another block or turning the head noticeably counts as input
     * for activity and the hallucination detector; teleports do not.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Swimming state is updated on every uncancelled move, including teleports and moves that
        // fail the meaningfulMove test.
        activity.swimming(player.getUniqueId(), player.isSwimming());
        // In Bukkit, PlayerTeleportEvent extends PlayerMoveEvent, so this instanceof check keeps
        // teleports from counting as input. getTo is null-checked before it is compared.
        if (!(event instanceof PlayerTeleportEvent) && event.getTo() != null
                && meaningfulMove(event.getFrom(), event.getTo())) {
            activity.input(player.getUniqueId(), System.currentTimeMillis());
            hallucinations.input(player);
        }
        // Enforcement runs on every move while a microsleep is active, whether or not the move was
        // meaningful.
        if (microsleep.isActive(player.getUniqueId())) {
            microsleep.enforce(player);
        }
    }

    /**
     * Returns true when the integer block coordinates differ, or when yaw or pitch changes by at
     * least 5 degrees. For example, stepping 0.4 blocks within one block while turning 3 degrees
     * gives false. Turning from yaw 358 to yaw 2 measures as 4 degrees across the wrap, which also
     * gives false.
     */
    public static boolean meaningfulMove(final Location from, final Location to) {
        if (from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ()) {
            return true; // crossed a block boundary — real movement
        }
        // Only yaw goes through the wrap-aware distance; pitch uses a plain absolute difference.
        return angleDistance(from.getYaw(), to.getYaw()) >= 5.0F
                || Math.abs(from.getPitch() - to.getPitch()) >= 5.0F;
    }

    /**
     * Shortest angle between two yaws, always in the range 0 to 180. Taking abs before % keeps
     * negative yaws correct: for -170 and 170, abs gives 340, the modulo leaves 340, and min(340,
     * 20) returns 20.
     */
    private static float angleDistance(final float first, final float second) {
        float difference = Math.abs(first - second) % 360.0F;
        return Math.min(difference, 360.0F - difference);
    }

    /**
     * Registers the handlers that go through the staged dispatcher. PlayerItemConsumeEvent gets
     * two entries: a PROTECT check that can block an exhausted dose, and onConsume at OBSERVE.
     */
    public void handleSharedEvents(final EventStages stages) {
        // When the stimulant service reports the item's dose as exhausted, the consumption is
        // cancelled and the player receives the dose_exhausted message in their own locale through
        // config.message.
        stages.handle(plugin, PlayerItemConsumeEvent.class, EventStage.PROTECT, event -> {if (stimulants.exhausted(event.getPlayer(), event.getItem())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(config.message(event.getPlayer(), "dose_exhausted"));
        }
        });
        stages.handle(plugin, PlayerItemConsumeEvent.class, EventStage.OBSERVE, this::onConsume);
        stages.handle(plugin, PlayerInteractEvent.class, EventStage.OBSERVE, this::onInteract);
        stages.handle(plugin, PlayerInteractEntityEvent.class, EventStage.OBSERVE, this::onInteractEntity);
        stages.handle(plugin, EntityDamageByEntityEvent.class, EventStage.PROTECT, this::onMobDamage);
        stages.handle(plugin, EntityDamageEvent.class, EventStage.FINISH,      this::onAnyDamage);
        stages.handle(plugin, EntityDamageEvent.class, EventStage.OBSERVE, this::onReceivedDamageActivity);
        stages.handle(plugin, EntityDamageByEntityEvent.class, EventStage.OBSERVE, this::onCombat);
        stages.handle(plugin, PlayerDeathEvent.class, EventStage.OBSERVE, true, this::onPlayerDeath);
        stages.handle(plugin, EntityDeathEvent.class, EventStage.FINISH, true, this::onEntityDeath);
        stages.handle(plugin, EntityExplodeEvent.class, EventStage.PROTECT, true, this::onExplode);
        stages.handle(plugin, PlayerTeleportEvent.class, EventStage.ADJUST, this::onSpectateTeleport);
        stages.handle(plugin, PlayerTeleportEvent.class, EventStage.OBSERVE, this::onTeleported);
    }

    public void onInteract(final PlayerInteractEvent event) {
        activity.input(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    public void onInteractEntity(final PlayerInteractEntityEvent event) {
        activity.input(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    // ------------------------------------------------------------------
    // Player busyness for the effect budget

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(final AsyncPlayerChatEvent event) {
        // AsyncPlayerChatEvent fires off the main thread. The player's UUID, rather than the
        // Player, is captured here, and the work moves to the main thread with runTask.
        UUID player = event.getPlayer().getUniqueId();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have quit between chat and the scheduled task; without this check the
            // activity and budget services would be stamped for an offline player.
            if (Bukkit.getPlayer(player) == null) {
                return;
            }
            activity.input(player, System.currentTimeMillis());
            // budget is read when the task runs rather than when the chat happens, so a budget set
            // in between is still used.
            if (budget != null) {
                budget.busy(player, System.currentTimeMillis());
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommandTyped(final PlayerCommandPreprocessEvent event) {
        busy(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignTyped(final SignChangeEvent event) {
        busy(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBookTyped(final PlayerEditBookEvent event) {
        busy(event.getPlayer());
    }

    /**
     * Runs at MONITOR with ignoreCancelled. A container that onInventoryOpen cancels during a
     * microsleep is therefore never recorded as open.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onContainerOpened(final InventoryOpenEvent event) {
        if (budget != null && event.getPlayer() instanceof Player player) {
            budget.container(player.getUniqueId(), true, System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onContainerClosed(final InventoryCloseEvent event) {
        // Recorded without ignoreCancelled, so every close of a player's inventory resets the
        // container flag.
        if (budget != null && event.getPlayer() instanceof Player player) {
            budget.container(player.getUniqueId(), false, System.currentTimeMillis());
        }
    }

    /**
     * Any damage to a player, whatever its cause, counts as input; non-player victims are ignored.
     */
    public void onReceivedDamageActivity(final EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            activity.input(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    // ------------------------------------------------------------------
    // Block events

    public void handleBlockEvents(final EventStages stages) {
        stages.handle(plugin, BlockBreakEvent.class, EventStage.OBSERVE, this::onMine);
        stages.handle(plugin, BlockPlaceEvent.class, EventStage.OBSERVE, this::onBuild);
    }

    /**
     * Placing blocks only marks the player busy; unlike mining, it records no activity input.
     */
    public void onBuild(final BlockPlaceEvent event) {
        busy(event.getPlayer());
    }

    public void onMine(final BlockBreakEvent event) {
        // Mining gets its own activity timestamp and also marks the player busy.
        activity.mining(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        busy(event.getPlayer());
    }

    /**
     * Registered at FINISH for every EntityDamageEvent, so the microsleep service sees all damage,
     * not only damage dealt by entities.
     */
    public void onAnyDamage(final EntityDamageEvent event) {
        microsleep.handlePlaceholderDamage(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onArmorStandManipulate(final PlayerArmorStandManipulateEvent event) {
        microsleep.handleManipulate(event);
    }

    // ------------------------------------------------------------------
    // Combat

    public void onMobDamage(final EntityDamageByEntityEvent event) {
        mobs.handleDamage(event);
    }

    public void onCombat(final EntityDamageByEntityEvent event) {
        // Both sides of a fight get the same timestamp and boss flag. For example, a player's
        // arrow hitting a boss marks the shooter as in boss combat. A skeleton's arrow gives no
        // attacker, so only the struck player is marked.
        long now = System.currentTimeMillis();
        Player attacker = playerFromDamager(event.getDamager());
        Player victim = event.getEntity() instanceof Player player ? player : null;
        boolean boss = activity.isBoss(event.getDamager()) || activity.isBoss(event.getEntity());
        if (attacker != null) {
            activity.combat(attacker.getUniqueId(), now, boss);
        }
        if (victim != null) {
            activity.combat(victim.getUniqueId(), now, boss);
        }
    }

    // ------------------------------------------------------------------
    // Sleep lifecycle

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedEnter(final PlayerBedEnterEvent event) {
        // Only a successful bed entry starts sleep; refused entries such as those blocked by
        // monsters return here.
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) {
            return;
        }
        Player player = event.getPlayer();
        activity.input(player.getUniqueId(), System.currentTimeMillis());
        // Lying down ends an active microsleep.
        if (microsleep.isActive(player.getUniqueId())) {
            microsleep.end(player, true);
        }
        sleep.start(player, System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedLeave(final PlayerBedLeaveEvent event) {
        activity.input(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        // Passes true, whereas quitting and dying call sleep.stop with false. The budget is calmed
        // afterwards with a new timestamp.
        sleep.stop(event.getPlayer(), true);
        if (budget != null) {
            budget.calm(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    // ------------------------------------------------------------------
    // Stimulants

    public void onConsume(final PlayerItemConsumeEvent event) {
        // Records input before the stimulant service applies the consumed item at the current
        // time.
        activity.input(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        stimulants.consume(event.getPlayer(), event.getItem(), System.currentTimeMillis());
    }

    // ------------------------------------------------------------------
    // Deaths and cleanup

    public void onPlayerDeath(final PlayerDeathEvent event) {
        // Ends the microsleep with false, unlike the bed entry, which passes true. It then stops
        // sleep, removes the player's mobs and ends the hallucination visuals.
        Player player = event.getEntity();
        if (microsleep.isActive(player.getUniqueId())) {
            microsleep.end(player, false);
        }
        sleep.stop(player, false);
        mobs.clearOwner(player.getUniqueId());
        hallucinations.endVisuals(player.getUniqueId());
    }

    /**
     * Watchers handle their own deaths first; every other death goes to the
     * mob service.
     */
    public void onEntityDeath(final EntityDeathEvent event) {
        // handleDeath returns true when the watcher service has claimed the death, and then the
        // mob service never sees it.
        if (watchers != null && watchers.handleDeath(event)) {
            return;
        }
        mobs.handleDeath(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        // HIGHEST with ignoreCancelled lets the mob service decide on pickups that are still
        // allowed at this point.
        mobs.handlePickup(event);
    }

    /** Hoppers pick up items without an entity pickup event. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperPickup(final InventoryPickupItemEvent event) {
        // Item pickups by inventories such as hoppers are passed to the mob service separately.
        mobs.handleInventoryPickup(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(final EntityTargetLivingEntityEvent event) {
        // Targeting by any living entity goes to the mob service, which may adjust it.
        mobs.handleTarget(event);
    }

    public void onExplode(final EntityExplodeEvent event) {
        // Registered at PROTECT so the mob service can act on explosions.
        mobs.handleExplosion(event);
    }

    /**
     * Spectator teleports reach the microsleep service in the ADJUST stage;
     * all other causes are handled in {@link #onTeleported}.
     */
    public void onSpectateTeleport(final PlayerTeleportEvent event) {
        // This condition and the one in onTeleported are complementary, so every teleport reaches
        // handleTeleport exactly once, in one stage or the other.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.SPECTATE) {
            microsleep.handleTeleport(event);
        }
    }

    /** Teleports with any cause other than spectating, handled once observed. */
    public void onTeleported(final PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.SPECTATE) {
            microsleep.handleTeleport(event);
        }
    }

    /** A world change ends the player's hallucination mobs and visuals. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        // MONITOR runs after the world change has happened; mobs and visuals tied to the old world
        // are dropped.
        mobs.clearOwner(event.getPlayer().getUniqueId());
        hallucinations.endVisuals(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryOpen(final InventoryOpenEvent event) {
        // HIGHEST runs before the MONITOR container handler, which skips cancelled events, so
        // blocked opens never reach the effect budget.
        if (event.getPlayer() instanceof Player player
                && microsleep.isActive(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Players in a microsleep cannot sneak. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSneak(final PlayerToggleSneakEvent event) {
        // Runs at HIGHEST without ignoreCancelled, so the cancel holds whatever earlier handlers
        // decided.
        if (microsleep.isActive(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Removes orphaned plugin entities when their chunk loads again. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(final EntitiesLoadEvent event) {
        // An entity is removed when any of the three services claims it as an orphan; the watcher
        // check is skipped while watchers is null.
        for (Entity entity : event.getEntities()) {
            if (microsleep.isOrphan(entity) || mobs.isOrphan(entity)
                    || (watchers != null && watchers.isOrphan(entity))) {
                entity.remove();
            }
        }
    }

    /** Cancels vanilla night skips when configured to. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTimeSkip(final TimeSkipEvent event) {
        // Only skips that SkipReasons classifies as night skips are cancelled, and only while the
        // config option is on.
        if (config.cancelVanillaNightSkip() && SkipReasons.isNightSkip(event)) {
            event.setCancelled(true);
        }
    }

    // ------------------------------------------------------------------
    // Rested bonus

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onXp(final PlayerExpChangeEvent event) {
        // The rested service adjusts the experience gained, using the current time.
        rested.applyXp(event, System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFood(final FoodLevelChangeEvent event) {
        // ignoreCancelled leaves hunger changes that other plugins have already cancelled
        // untouched.
        rested.applyHunger(event, System.currentTimeMillis());
    }

    /**
     * Sets the handler that may show a stage change as a toast instead of a
     * chat message.
     */
    public void stageToasts(final StageToasts toasts) {
        // Passing null returns stage announcements to chat only.
        stageToasts = toasts;
    }

    /** Only escalation is announced; recovery changes the stage silently. */
    @EventHandler
    public void onStageChange(final InsomniaStageChangeEvent event) {
        // Compares the ordinals of InsomniaStage. A change to the same stage or to a lower one
        // returns here; for example, EXHAUSTED to TIRED is silent while TIRED to EXHAUSTED is
        // announced.
        if (event.current().ordinal() <= event.previous().ordinal()) {
            return;
        }
        // The switch expression has no default, so every InsomniaStage constant needs a case here.
        // RESTED maps to null and is skipped below.
        String key = switch (event.current()) {
            case RESTED -> null;
            case TIRED -> tiredAdvice(event.player());
            case EXHAUSTED -> "stage_exhausted";
            case OVERMUEDET -> "stage_overmuedet";
            case SLEEP_DEPRIVATION -> "stage_sleep_deprivation";
        };
        if (key == null) {
            return;
        }
        // A shown toast replaces the chat message
        if (stageToasts != null && stageToasts.show(event.player(), event.current(), key)) {
            return;
        }
        // Falls back to a fixed label when no message bundle is loaded; otherwise the label comes
        // from menu.chat_button.
        String label = config.messages() == null
                ? "Müdigkeit" : config.messages().ref("menu.chat_button");
        // Sends the stage message with a chat link to the menu, labelled with the text chosen
        // above.
        ChatLinks.withMenu(api, event.player(), config.message(event.player(), key), label);
    }

    /**
     * Picks the message for the tired stage: rest at a nearby campfire, a
     * daytime nap, sleep at night, or the plain stage name where none applies.
     */
    private String tiredAdvice(final Player player) {
        // Checks run in a fixed order and the first match wins. The campfire needs fatigue
        // strictly above campfireMinFatigue, while the nap needs at least dreamMinimumFatigue. For
        // example, in the overworld at time 13000 with sleep enabled and no campfire nearby, the
        // result is "tired_night". In the Nether the result is always "stage_name.tired" unless
        // the campfire check matches.
        double value = fatigue.fatigue(player.getUniqueId());
        if (config.campfireRestEnabled()
                && value > config.campfireMinFatigue()
                && !config.denied(InsomniaFlags.Key.REST_BONUS, player)
                && CampfireRestService.campfireNear(player.getLocation(),
                        config.campfireRadius())) {
            return "tired_fire";
        }
        if (config.sleepEnabled() && player.getWorld().getEnvironment() == World.Environment.NORMAL) {
            // Suggest a daytime nap only when it is day, naps are enabled and
            // the player is allowed to take one here
            if (player.getWorld().getTime() < 12000L && config.daytimeBedSleepEnabled()
                    && value >= config.dreamMinimumFatigue()
                    && !config.denied(InsomniaFlags.Key.DAY_NAPS, player)) {
                return "tired_nap";
            }
            return "tired_night";
        }
        return "stage_name.tired";
    }

    /**
     * Resolves the responsible player from a direct player hit or from a projectile whose shooter
     * is a player. Every other damager, such as a mob or a projectile shot by a dispenser, gives
     * null.
     */
    private static Player playerFromDamager(final Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
