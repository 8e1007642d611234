/*
 * Runs a managed dream world that tired survival players enter from a nearby bed for a
 * fatigue-scaled time, with daytime naps, dungeon puzzles, nightmare mob waves, companions, quests
 * and a weekly leaderboard. enter validates and stores a PendingEntry, requestEnter asks the core
 * visit API to move the player, and DreamHooks.arrived turns the request into a DreamVisit in
 * active; DreamHooks.leaving and cleanup tear it down. tick, called regularly, expires naps and
 * requests, drives deadlines, towers and waves, and retries rewards, which queueReward keeps in
 * pendingRewards until the quest store and reward pouch both accept them. enable must succeed
 * first, and handleSharedEvents wires the unannotated handlers.
 */
package at.brirotor.insomnia.dream;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStage;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStages;
import Brirotor.brirotor_core.item.RewardPouch;
import Brirotor.brirotor_core.worlds.ExitReason;
import Brirotor.brirotor_core.worlds.ManagedWorld;
import Brirotor.brirotor_core.worlds.Protection;
import Brirotor.brirotor_core.worlds.RegionSpec;
import Brirotor.brirotor_core.worlds.SpawnPoint;
import Brirotor.brirotor_core.worlds.Visibility;
import Brirotor.brirotor_core.worlds.Visit;
import Brirotor.brirotor_core.worlds.VisitHooks;
import Brirotor.brirotor_core.worlds.VisitPolicy;
import Brirotor.brirotor_core.worlds.VisitResult;
import Brirotor.brirotor_core.worlds.WorldSpec;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.compat.paper26.BedLeaveOrigin;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.config.YamlCheck;
import at.brirotor.insomnia.dream.world.DreamLayout;
import at.brirotor.insomnia.dream.world.DreamWorldGenerator;
import at.brirotor.insomnia.model.SleepSession;
import at.brirotor.insomnia.service.ActivityService;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.SleepService;
import at.brirotor.insomnia.ui.Confirmation;
import at.brirotor.insomnia.ui.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Bed;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Annotated methods receive Bukkit events once this listener is registered; the other handlers are
 * plain public methods that only run after handleSharedEvents hands them to the staged event
 * regulator. All per-player state lives in the plain maps and sets below, keyed by player UUID,
 * and is read and changed by handlers, scheduler tasks and tick.
 */
public final class DreamService implements Listener {
    private final Plugin plugin;
    private final API api;
    private final InsomniaConfig config;
    private final FatigueService fatigue;
    private final ActivityService activity;
    private final SleepService sleep;
    private final String worldId;
    /**
     * Players currently in a daytime nap started by onBedEnter. An entry is removed by stopNap,
     * onNapLeave, tick when the player is gone, or shutdown.
     */
    private final Map<UUID, Nap> naps = new HashMap<>();
    /**
     * Holds a UUID only for the duration of the player.sleep call in resumeRefusedBed, so the
     * public query below can tell a bed restore apart from an ordinary bed entry.
     */
    private final Set<UUID> restoringBed = new HashSet<>();
    public boolean restoringBed(UUID id) { return restoringBed.contains(id); }
    /**
     * Entry requests accepted by enter but not yet arrived. An entry is consumed by
     * DreamHooks.arrived and otherwise dropped by resumeRefusedBed, cleanup, or the ten-second
     * timeout in tick; its presence also blocks a second request from the same player.
     */
    private final Map<UUID, PendingEntry> pendingEntries = new HashMap<>();
    /**
     * Local state for players who have arrived in the dream. The key doubles as the host id for
     * mobs, companions and rewards, and tick, onMove and onInteract act only on players found
     * here.
     */
    private final Map<UUID, DreamVisit> active = new HashMap<>();
    /**
     * Rewards earned but not yet credited, keyed by claim id. Insertion order is kept so tick
     * retries the oldest first, and putIfAbsent in queueReward stops the same claim from being
     * queued twice.
     */
    private final Map<String, PendingReward> pendingRewards = new LinkedHashMap<>();
    /**
     * Claim ids whose credit failure has already been logged, so a reward that keeps failing on
     * every retry is reported once; credit removes the id when it finally succeeds.
     */
    private final Set<String> warnedClaims = new HashSet<>();
    /**
     * Persistent data keys on spawned mobs: mobKey marks a dream mob, ownerKey stores the host
     * UUID as text, and visitKey stores the session id that spawned it.
     */
    private final NamespacedKey mobKey, ownerKey, visitKey;
    private final DreamWorldGenerator generator;
    private ManagedWorld world;
    private RewardPouch pouch;
    private DreamQuestStore quests;
    /**
     * Epoch milliseconds before which tick does not retry queued rewards; tick pushes it five
     * seconds ahead each time it retries.
     */
    private long nextRewardRetry;
    /**
     * spawningWave is true only while spawnWave is inside world.spawn, which is the one window in
     * which onSpawn lets a creature appear in the dream world.
     */
    private boolean enabled, spawningWave;
    private final DreamCompanions companions = new DreamCompanions();
    /**
     * Null when weekly runs are disabled or not yet loaded; loadWeekly and loadWeeklyBoard set it.
     */
    private WeeklyNightmare.Board weekly;

    public DreamService(Plugin plugin, API api, InsomniaConfig config, FatigueService fatigue,
                        ActivityService activity, SleepService sleep) {
        this.plugin = plugin;
        this.api = api;
        this.config = config;
        this.fatigue = fatigue;
        this.activity = activity;
        this.sleep = sleep;
        // The world id, mob keys and generator are fixed for the life of this object; reload only
        // warns when the generator settings change, so a new seed or density needs a restart.
        worldId = config.dreamWorldId();
        mobKey = new NamespacedKey(plugin, "dream_mob");
        ownerKey = new NamespacedKey(plugin, "dream_owner");
        visitKey = new NamespacedKey(plugin, "dream_visit");
        generator = new DreamWorldGenerator(config.dreamWorldSeed(), config.dreamDecorationDensity(),
                config.dreamAmbientLight(), config.dreamSkyIslandDensity(), config.dreamNaturalAccentDensity(),
                config.dreamNaturalObjectDensity(), config.dreamDungeonsEnabled());
    }

    /**
     * Opens reward storage first and returns false with pouch left null when that fails, so claims
     * and credits refuse instead of losing items. It then returns false when the realm is disabled
     * in config, but only after storage is open, so queued rewards are still retried by tick.
     */
    public boolean enable() {
        try {
            pouch = api.loot().pouches().open(plugin, api, config.dreamPouchNamespace());
            quests = new DreamQuestStore(api.data().versioned().open(plugin, api, "data",
                    "dream-quests.json", DreamQuestStore.Data.class, 1, Map.of(), DreamQuestStore.Data::new));
        } catch (Exception failure) {
            plugin.getLogger().severe("Dream rewards disabled safely: "
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage());
            pouch = null;
            return false;
        }
        // Rebuilds the in-memory queue from earned records the quest store still holds as pending,
        // so rewards earned before a restart are credited again; each stored stack is turned back
        // into an ItemStack by material name and amount.
        for (DreamQuestStore.Earned earned : quests.pending())
            pendingRewards.put(earned.receipt(), new PendingReward(earned.player(), earned.receipt(),
                    earned.dungeon(),
                    earned.items().stream().map(e -> new ItemStack(Material.valueOf(e.material()),
                            e.amount())).toArray(ItemStack[]::new), earned));
        if (!config.dreamEnabled()) return false;
        loadWeekly();
        try {
            // The world is registered through the core with the spec built below; a null world or
            // a world that did not load is treated as failure so the catch block undoes partial
            // setup.
            WorldSpec spec = worldSpec();
            world = api.worldGenerator().worlds().register(plugin, spec);
            if (world == null || world.world() == null)
                throw new IllegalStateException("Core did not load the managed dream world");
            // Keeps the chunk of each tower arrival point loaded. The shift by four turns a block
            // coordinate into a chunk coordinate, flooring for negatives: x 37 gives chunk 2 and x
            // -1 gives chunk -1.
            for (DreamLayout.Tower tower : generator.layout().towers())
                world.world().addPluginChunkTicket(tower.arrival().x() >> 4,
                        tower.arrival().z() >> 4, plugin);
            // Marker blocks are rewritten on every enable, and mobs still carrying the dream tag
            // from an earlier run are removed because spawnWave makes them persistent.
            placePuzzleMarkers(world.world(), generator.layout());
            for (Entity entity : world.world().getEntities()) if (isDreamMob(entity)) removeMob(entity);
            enabled = true;
            return true;
        } catch (Exception failure) {
            // Undoes the chunk tickets and the world registration so a failed start leaves no
            // half-registered world; enabled stays false and enter refuses with a message.
            plugin.getLogger().severe("Dream Realm disabled safely: "
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage());
            if (world != null && world.world() != null) world.world().removePluginChunkTickets(plugin);
            api.worldGenerator().worlds().release(plugin);
            world = null;
            return false;
        }
    }

    private WorldSpec worldSpec() {
        // Visit rules the core applies to every visitor: adventure mode, locked inventory, full
        // food, separate experience, only the listed commands, the configured blocked region
        // kinds, the exit sword in hotbar slot 0, and safeReturn to choose where the player goes
        // back to.
        VisitPolicy policy = VisitPolicy.builder()
                .gameMode(GameMode.ADVENTURE)
                .invulnerable(false)
                .lockInventory(true).fullFood(true).cooldownSeconds(config.dreamCooldownSeconds())
                .isolateExperience(true).allowCommands("dream", "wake", "dreamloot")
                .blockRegionKinds(config.dreamBlockedRegionKinds())
                .toolKit(player -> Map.of(0, exitTool(player)))
                .returnTo(this::safeReturn).build();
        // The dream world is fixed at time 6000 with daylight cycle, natural mob spawning and mob
        // griefing off, weather locked and autosave off; the game rule lookup goes through the
        // compat layer with two candidate rule names.
        return WorldSpec.builder(worldId, config.dreamWorldName(), generator)
                .layoutHash(generator.layout().layoutHash())
                .environment(World.Environment.NORMAL).autoSave(false).lockWeather(true).time(6_000L)
                .gameRule(api.compat().gameplay().booleanGameRule("DO_DAYLIGHT_CYCLE", "ADVANCE_TIME"), false)
                .gameRule(api.compat().gameplay().booleanGameRule("DO_MOB_SPAWNING", "SPAWN_MOBS"), false)
                .gameRule(GameRule.MOB_GRIEFING, false)
                .difficulty(Difficulty.NORMAL)
                .borderSize(2 * Math.max(Math.abs(generator.layout().bounds().minX()),
                        Math.abs(generator.layout().bounds().maxX())) + 32)
                .spawn(new SpawnPoint(generator.layout().safeSpawn().x() + 0.5,
                        generator.layout().safeSpawn().y(),
                        generator.layout().safeSpawn().z() + 0.5, 0, 0))
                .region(RegionSpec.square("dream", "insomnia_dream", 100,
                        Math.max(Math.abs(generator.layout().bounds().minX()),
                                Math.abs(generator.layout().bounds().maxX())) + 16, Set.of("insomnia", "dream"),
                        Map.of("safe", true)))
                .protect(Protection.EDITS, Protection.WEATHER, Protection.TIME_SKIP, Protection.HUNGER,
                        Protection.PORTALS, Protection.ENTITY_INTERACT,
                        Protection.ITEM_PICKUP)
                .visibility(Visibility.NONE).policy(policy).hooks(new DreamHooks()).build();
    }

    /** Prefers the origin, then a safe spot beside the recorded bed, then the world spawn. */
    private Location safeReturn(Player player, Location origin) {
        if (origin == null || origin.getWorld() == null) return null;
        DreamVisit visit = active.get(player.getUniqueId());
        PendingEntry pending = pendingEntries.get(player.getUniqueId());
        Location selectedBed = visit != null ? visit.bed : pending == null ? null : pending.bed;
        if (safeFeet(origin)) return origin;
        if (selectedBed != null && safeBed(selectedBed)) {
            // The stored bed is the position one above the foot block, so subtracting one gives
            // the bed's own level; the 5 × 5 ring at that level is scanned and the first position
            // with standable feet wins, scanning x then z from -2 to 2.
            Location base = selectedBed.clone().subtract(0, 1, 0);
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                Location candidate = base.clone().add(x, 0, z);
                if (safeFeet(candidate)) return candidate;
            }
        }
        return origin.getWorld().getSpawnLocation();
    }

    /** The block below the given feet position must be a complete, supported bed with open space above. */
    private boolean safeBed(Location feet) {
        return feet != null && feet.getWorld() != null
                && safeDayBed(feet.clone().subtract(0, 1, 0).getBlock());
    }

    /**
     * A position counts when the feet block and the block above are passable and the block below
     * is solid.
     */
    private boolean safeFeet(Location feet) {
        if (feet == null || feet.getWorld() == null) return false;
        Block at = feet.getBlock();
        return at.isPassable() && at.getRelative(0, 1, 0).isPassable()
                && at.getRelative(0, -1, 0).getType().isSolid();
    }

    /**
     * Builds the exit sword the visit policy places in slot 0; its name is the player's localized
     * text parsed from legacy section-code formatting, and no name is set when the item has no
     * meta.
     */
    private ItemStack exitTool(Player player) {
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        ItemMeta meta = sword.getItemMeta();
        if (meta != null) {
            api.compat().platform().displayName(meta,
                    LegacyComponentSerializer.legacySection().deserialize(
                            config.messages().text(player, "dream.exit_tool")));
            sword.setItemMeta(meta);
        }
        return sword;
    }

    public boolean enabled() { return enabled; }

    public boolean napping(UUID id) { return naps.containsKey(id); }

    /**
     * True when the player has local dream state, or when the core reports a visit in this world
     * id; the second branch covers a core visit that has no local entry, such as before arrival
     * has run.
     */
    public boolean inDream(UUID id) {
        return active.containsKey(id) || api.worldGenerator().worlds().visits().inVisit(id)
                && api.worldGenerator().worlds().visits().visit(id)
                .map(v -> worldId.equals(v.worldId())).orElse(false);
    }

    public void enter(Player player) { enter(player, true); }

    public void enter(Player player, boolean deliberate) {
        // A player already dreaming gets the dungeon directions instead of a second entry.
        if (active.containsKey(player.getUniqueId())) {
            showDungeons(player);
            return;
        }
        if (!enabled) {
            tell(player, config.dreamEnabled() ? "dream.disabled" : "feature_off");
            return;
        }
        if (!fatigue.ready(player.getUniqueId())) { tell(player, "data_loading"); return; }
        // When the fatigue system is off and the player's admission fatigue is still below the
        // dream minimum, the player is told the fatigue feature is needed rather than that they
        // are not tired.
        if (!config.fatigueEnabled() && fatigue.admissionFatigue(player.getUniqueId())
                < config.dreamMinimumFatigue()) { needs(player, "fatigue.enabled"); return; }
        if (player.getGameMode() != GameMode.SURVIVAL) {
            tell(player, "dream.survival_only");
            return;
        }
        if (activity.inCombat(player.getUniqueId(), System.currentTimeMillis())) {
            tell(player, "dream.in_combat");
            return;
        }
        // A running core visit or a stored snapshot means an earlier visit has not finished
        // restoring, so a new one is refused.
        if (api.worldGenerator().worlds().visits().inVisit(player.getUniqueId())
                || api.worldGenerator().worlds().visits().hasSnapshot(player.getUniqueId())) {
            tell(player, "dream.recovery_pending");
            return;
        }
        if (fatigue.admissionFatigue(player.getUniqueId()) < config.dreamMinimumFatigue()) {
            tell(player, "dream.not_tired", "fatigue",
                    Math.round(fatigue.admissionFatigue(player.getUniqueId())));
            return;
        }
        String worldName = player.getWorld().getName();
        // Entry is allowed only from normal-environment worlds that the core does not manage, and,
        // when an allow list is configured, only from a world whose name matches ignoring case; an
        // empty list allows every such world.
        if (player.getWorld().getEnvironment() != World.Environment.NORMAL
                || api.worldGenerator().worlds().managed(player.getWorld())) {
            tell(player, "dream.world_denied");
            return;
        }
        List<String> allowed = config.dreamAllowedWorlds();
        if (!allowed.isEmpty() && allowed.stream().noneMatch(s -> s.equalsIgnoreCase(worldName))) {
            tell(player, "dream.world_denied");
            return;
        }
        // nearbySafeBed already told the player why no bed fits. The region flag is then checked
        // on the bed block itself; a deliberate entry uses the variant that tells the player about
        // a denial, the other one refuses silently.
        Location bed = nearbySafeBed(player);
        if (bed == null) return;
        Location bedBlock = bed.clone().subtract(0, 1, 0);
        if (deliberate
                ? config.deniedOrTell(InsomniaFlags.Key.DREAM_WORLD, player, bedBlock)
                : config.deniedAt(InsomniaFlags.Key.DREAM_WORLD, player, bedBlock)) return;
        // Items on the cursor or in the 2 × 2 crafting grid of the player's own inventory view are
        // refused, since the core locks the inventory once the visit starts.
        if (player.getItemOnCursor() != null && !api.compat().gameplay().isEmpty(player.getItemOnCursor())) {
            tell(player, "dream.clear_cursor");
            return;
        }
        if (player.getOpenInventory().getType() == InventoryType.CRAFTING) {
            for (ItemStack item : player.getOpenInventory().getTopInventory().getContents())
                if (item != null && !api.compat().gameplay().isEmpty(item)) {
                    tell(player, "dream.clear_crafting");
                    return;
                }
        }
        DreamLayout.BlockPos arrival = generator.layout().safeSpawn();
        World target = world == null ? null : world.world();
        if (target == null) { tell(player, "dream.disabled"); return; }
        // Duration scales with admission fatigue between the configured minimum and maximum; see
        // durationMillis for a worked example.
        double fatigueLevel = fatigue.admissionFatigue(player.getUniqueId());
        long duration = durationMillis(fatigueLevel, config.dreamMinimumFatigue(),
                config.dreamMaxDurationFatigue(), config.dreamMinDurationMillis(),
                config.dreamMaxDurationMillis());
        try {
            // The pouch must agree that the player can start a visit; an exception from reward
            // storage refuses entry with a storage message rather than entering without somewhere
            // to put rewards.
            if (!pouch.readyForVisit(player.getUniqueId())) {
                tell(player, "dream.pouch_recovery");
                return;
            }
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Dream entry refused because reward storage is "
                    + "unavailable for " + player.getUniqueId() + ": " + failure.getMessage());
            tell(player, "dream.storage_unavailable");
            return;
        }
        long now = System.currentTimeMillis();
        // A request already waiting returns silently, so repeated commands or bed clicks do not
        // create a second entry.
        if (pendingEntries.containsKey(player.getUniqueId())) return;
        // The request records when it was made, the visit length, the bed position used for
        // return, the sleep quality, the bed the player occupies if sleeping, and the sleep
        // session and wake flag needed to put them back in bed if entry is refused.
        pendingEntries.put(player.getUniqueId(), new PendingEntry(now, duration,
                bed.clone(), sleep.qualityAt(player),
                player.isSleeping() ? player.getBedLocation().clone() : null,
                sleep.bedSession(player.getUniqueId()),
                sleep.wakingOnRecovery(player.getUniqueId())));
        Location targetSpawn = new Location(target, arrival.x() + 0.5, arrival.y(), arrival.z() + 0.5);
        // A sleeping player is taken out of the nap or woken first and the entry is requested on
        // the next server tick, so the teleport happens out of bed.
        if (player.isSleeping()) {
            if (!stopNap(player)) player.wakeup(false);
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> requestEnter(player, targetSpawn));
        } else requestEnter(player, targetSpawn);
    }

    private void requestEnter(Player player, Location targetSpawn) {
        // Entry may have been cancelled between scheduling and now, by the timeout in tick, by
        // quitting, or by dying, in which case nothing is attempted.
        if (!player.isOnline() || player.isDead() || !pendingEntries.containsKey(player.getUniqueId()))
            return;
        VisitResult result;
        try {
            result = api.worldGenerator().worlds().visits().enter(player, worldId, targetSpawn);
        } catch (RuntimeException failure) {
            resumeRefusedBed(player);
            plugin.getLogger().warning("Dream entry failed: " + failure.getMessage());
            tell(player, "dream.entry_failed");
            return;
        }
        // A successful result needs nothing more here, because arrival is handled by
        // DreamHooks.arrived. Refusals put the player back in bed when possible and map each core
        // result to a message, with every other result falling back to the generic entry failure.
        if (!result.ok()) {
            resumeRefusedBed(player);
            tell(player, switch (result) {
                case ALREADY, PENDING_RECOVERY -> "dream.recovery_pending";
                case SNAPSHOT_FAILED -> "dream.storage_unavailable";
                case COOLDOWN -> "dream_wait";
                case BLOCKED_REGION, WRONG_TARGET -> "dream.world_denied";
                case NO_WORLD -> "dream.disabled";
                default -> "dream.entry_failed";
            });
        }
    }

    private void resumeRefusedBed(Player player) {
        // The request is removed in every case. The player is only put back in bed when they were
        // sleeping in one, are online and alive in the same world within four blocks of it
        // (distance squared 16), the bed still passes safeDayBed, and no dream or snapshot exists.
        PendingEntry request = pendingEntries.remove(player.getUniqueId());
        if (request == null || request.occupied == null || !player.isOnline() || player.isDead()
                || player.getWorld() != request.occupied.getWorld()
                || player.getLocation().distanceSquared(request.occupied) > 16
                || !safeDayBed(request.occupied.getBlock())
                || inDream(player.getUniqueId())
                || api.worldGenerator().worlds().visits().hasSnapshot(player.getUniqueId())) return;
        restoringBed.add(player.getUniqueId());
        try {
            // Forced sleep is not requested, and the earlier rest session is resumed only when the
            // player actually lies down again.
            if (player.sleep(request.occupied, false))
                sleep.resumeBed(player, request.rest, request.wakeFully);
        } finally { restoringBed.remove(player.getUniqueId()); }
    }

    /** Uses the occupied bed, or the closest safe bed foot within three blocks; tells the player why none fits. */
    Location nearbySafeBed(Player player) {
        if (player.isSleeping()) {
            Block occupied = player.getBedLocation().getBlock();
            String problem = bedProblem(occupied);
            if (problem != null) { tell(player, problem); return null; }
            return bedFoot(occupied).getLocation().add(0.5, 1, 0.5);
        }
        Location here = player.getLocation();
        Block best = null;
        // Starting above the limit of 9 means any fitting bed inside the radius replaces the empty
        // result.
        double distance = 10;
        String problem = "dream.bed_required";
        for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++) {
            Block candidate = here.getBlock().getRelative(x, y, z);
            if (!(candidate.getBlockData() instanceof Bed bedData)
                    || bedData.getPart() != Bed.Part.FOOT) continue;
            // The distance is measured from the block's corner to the player's exact position, so
            // a foot one block away on a diagonal can be slightly over or under the limit
            // depending on where the player stands.
            double d = candidate.getLocation().distanceSquared(here);
            if (d > 9) continue;
            String obstruction = bedProblem(candidate);
            if (obstruction != null) problem = obstruction;
            else if (d < distance) { best = candidate; distance = d; }
        }
        if (best == null) { tell(player, problem); return null; }
        return best.getLocation().add(0.5, 1, 0.5);
    }

    /**
     * fell selects the void message over the hit message, and the pending reward count is shown so
     * the player knows what is waiting to be claimed.
     */
    private void interruptedWake(Player player, boolean fell) {
        wake(player, ExitReason.PLUGIN);
        tell(player, fell ? "dream_void" : "dream_hit");
        tell(player, "dream_return", "count", pendingRewards(player));
    }

    public void wake(Player player, ExitReason reason) {
        // A napping player simply wakes from the nap. Otherwise a core visit in this world must
        // exist; the core exit is asked for, and local state is cleaned up in DreamHooks.leaving
        // rather than here.
        if (stopNap(player)) return;
        Visit visit = api.worldGenerator().worlds().visits().visit(player.getUniqueId()).orElse(null);
        if (visit == null || !worldId.equals(visit.worldId())) {
            tell(player, "dream.not_visiting");
            return;
        }
        api.worldGenerator().worlds().visits().exit(player, reason);
    }

    public int pendingRewards(Player player) {
        return pouch == null ? 0 : pouch.pending(player.getUniqueId());
    }

    /**
     * A null pouch returns BUSY after telling the player the realm is disabled. The quest ending
     * reward is attempted first, and its failure is only logged so ordinary loot can still be
     * claimed.
     */
    public RewardPouch.ClaimResult claim(Player player) {
        if (pouch == null) { tell(player, "dream.disabled"); return RewardPouch.ClaimResult.BUSY; }
        try {
            try { creditQuestEnding(player); } catch (RuntimeException failure) {
                plugin.getLogger().warning("Ending reward pending for "
                        + player.getUniqueId() + ": " + failure.getMessage());
            }
            // Claims repeat until one does not deliver or as many were delivered as were pending
            // at the start: with 3 pending and room for all, three calls deliver 3; if the second
            // returns FULL, delivered is 1 and FULL is returned. With nothing pending the loop
            // still makes one call.
            int available = pouch.pending(player.getUniqueId());
            int delivered = 0;
            RewardPouch.ClaimResult result;
            do { result = pouch.claim(player); }
            while (result == RewardPouch.ClaimResult.DELIVERED && ++delivered < available);
            // A summary is sent when anything was delivered, and the result's own message is added
            // when nothing was delivered or the loop stopped on a result other than DELIVERED.
            if (delivered > 0) tell(player, "banked", "count", delivered,
                    "left", pouch.pending(player.getUniqueId()));
            if (delivered == 0 || result != RewardPouch.ClaimResult.DELIVERED)
                tell(player, claimMessage(result));
            return result;
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Dream reward claim failed for "
                    + player.getUniqueId() + ": " + failure.getMessage());
            tell(player, "dream.loot_recovery");
            return RewardPouch.ClaimResult.RECOVERY_REQUIRED;
        }
    }

    /**
     * Maps every claim result to its message key; the switch covers each constant of the enum and
     * has no default.
     */
    public static String claimMessage(RewardPouch.ClaimResult result) {
        return switch (result) {
            case DELIVERED -> "dream.loot_delivered";
            case EMPTY -> "dream.loot_empty";
            case FULL -> "dream.loot_full";
            case BUSY -> "dream.loot_busy";
            case RECOVERY_REQUIRED -> "dream.loot_recovery";
        };
    }

    public void tick(long now) {
        // Naps end when the player is offline, dead, in another world than where the nap started,
        // the bed stops passing safeBed, the player is no longer sleeping, or day naps are
        // switched off. The key set is copied because stopNap removes entries.
        for (UUID id : List.copyOf(naps.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) { naps.remove(id); continue; }
            Nap nap = naps.get(id);
            if (player.isDead() || !player.getWorld().equals(nap.origin.getWorld())
                    || !safeBed(nap.bed) || !player.isSleeping()
                    || !config.daytimeBedSleepEnabled()) stopNap(player);
        }
        // Reward retries run every five seconds and happen before the enabled check, so rewards
        // queued while the realm is off are still credited.
        if (!pendingRewards.isEmpty() && now >= nextRewardRetry) {
            nextRewardRetry = now + 5_000;
            for (PendingReward reward : List.copyOf(pendingRewards.values())) credit(reward);
        }
        if (!enabled) return;
        // Entry requests older than ten seconds that never reached arrival are dropped with a
        // failure message.
        pendingEntries.entrySet().removeIf(entry -> {
            if (now - entry.getValue().requestedAt < 10_000) return false;
            Player onlinePlayer = Bukkit.getPlayer(entry.getKey());
            if (onlinePlayer != null) tell(onlinePlayer, "dream.entry_failed");
            return true;
        });
        // The entries are copied because wake leads to cleanup, which removes from active during
        // the loop. Offline players are skipped; onQuit has already cleaned them up.
        for (Map.Entry<UUID, DreamVisit> entry
                : active.entrySet().toArray(Map.Entry[]::new)) {
            UUID id = entry.getKey();
            DreamVisit visit = entry.getValue();
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            // Falling below y 60 is treated as falling out of the dream and wakes the player with
            // the void message.
            if (player.getLocation().getY() < 60) {
                interruptedWake(player, true);
                continue;
            }
            // While a wave is stalled, remaining is measured from the stall time, so the clock
            // stops: deadline 100,000 and stalledAt 40,000 give 60,000 left however late it is.
            // retryWave later moves the deadline forward by the stalled time.
            long remaining = visit.deadline - (visit.stalledAt == 0 ? now : visit.stalledAt);
            if (remaining <= 0) {
                tell(player, "dream.waking");
                wake(player, ExitReason.PLUGIN);
                continue;
            }
            // Each configured warning fires once per visit when remaining first drops to or below
            // it: with warnings of 60 and 10 seconds, 59,000 ms left fires the 60 warning and
            // 9,500 ms left fires the 10 warning. Several can fire in one tick if a visit starts
            // below them.
            for (int warning : config.dreamWarningSeconds()) {
                long boundary = warning * 1_000L;
                if (remaining <= boundary && visit.warned.add(warning))
                    tell(player, "dream.time_warning", "seconds", warning);
            }
            // The time bar is refreshed at most once per second.
            if (now >= visit.nextHud) {
                visit.nextHud = now + 1_000;
                updateTimeBar(player, visit, remaining);
            }
            // Tower transfers progress only while towerAllowed holds. Arrival names the new side A
            // or B, a misdirected transfer ends the dream, and failed or refused transfers only
            // inform the player.
            TowerTransfer.Result transfer = visit.tower.tick(player, now, towerAllowed(visit, player, now),
                    config.dreamTowerCooldownMillis());
            if (transfer == TowerTransfer.Result.ARRIVED) {
                tell(player, "dream.tower_arrived", "side", visit.tower.side() == 0 ? "A" : "B");
                if (config.dreamTowerEffects()) player.playSound(player.getLocation(),
                        Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 0.65f);
            } else if (transfer == TowerTransfer.Result.MISDIRECTED) {
                wake(player, ExitReason.PLUGIN);
                continue;
            } else if (transfer == TowerTransfer.Result.FAILED
                    || transfer == TowerTransfer.Result.REFUSED) {
                tell(player, "dream.tower_failed");
            }
            if (visit.nightmareStarted && !visit.nightmareDone) advanceNightmare(visit, player, now);
        }
    }

    /**
     * Marker blocks go one below each puzzle anchor, matching sameBlock, with the first anchor of
     * each dungeon in a different material from the rest; cloud ruins also get a gold block below
     * their reward position. Physics updates are off for these placements.
     */
    private void placePuzzleMarkers(World world, DreamLayout layout) {
        for (DreamLayout.Dungeon dungeon : layout.dungeons()) {
            for (int i = 0; i < dungeon.puzzleAnchors().size(); i++) {
                DreamLayout.BlockPos anchor = dungeon.puzzleAnchors().get(i);
                Material marker = switch (dungeon.type()) {
                    case CLOUD_RUINS -> i == 0 ? Material.MOSS_BLOCK : Material.GLOWSTONE;
                    case CRYSTAL_VAULT -> i == 0 ? Material.AMETHYST_BLOCK : Material.BUDDING_AMETHYST;
                    case NIGHTMARE_KEEP -> i == 0 ? Material.POLISHED_BLACKSTONE_BRICKS : Material.SOUL_SOIL;
                };
                world.getBlockAt(anchor.x(), anchor.y() - 1, anchor.z()).setType(marker, false);
            }
            if (dungeon.type() == DreamLayout.DungeonType.CLOUD_RUINS) {
                DreamLayout.BlockPos reward = dungeon.reward();
                world.getBlockAt(reward.x(), reward.y() - 1, reward.z()).setType(Material.GOLD_BLOCK, false);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The pouch is told about the reconnect, and every living mob of other players' visits is
        // hidden from the joining player because spawnWave hid them only from players online at
        // spawn time.
        if (pouch != null) pouch.reconnected(event.getPlayer());
        for (Map.Entry<UUID, DreamVisit> activeEntry : active.entrySet()) for (UUID mobId : activeEntry.getValue().mobs) {
            Entity mob = Bukkit.getEntity(mobId);
            if (mob != null && mob.isValid() && !activeEntry.getKey().equals(event.getPlayer().getUniqueId()))
                event.getPlayer().hideEntity(plugin, mob);
        }
    }

    /**
     * Handles only the daytime case where vanilla refuses the bed with NOT_POSSIBLE_NOW in the
     * overworld and no earlier handler denied it, turning it into a nap for players whose loaded
     * fatigue reaches the dream minimum.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBedEnter(PlayerBedEnterEvent event) {
        if (config.daytimeBedSleepEnabled() && event.useBed() != Event.Result.DENY
                && event.getBedEnterResult()
                == PlayerBedEnterEvent.BedEnterResult.NOT_POSSIBLE_NOW
                && event.getBed().getWorld().getEnvironment() == World.Environment.NORMAL) {
            if (!fatigue.ready(event.getPlayer().getUniqueId())
                    || fatigue.fatigue(event.getPlayer().getUniqueId()) < config.dreamMinimumFatigue())
                return;
            // Ask the region's interact flag before accepting a bed outside the ordinary night path.
            try {
                // An exception from region data is treated as a denial, so no nap starts when the
                // flag cannot be read.
                if (!api.area().regions().flag(event.getBed().getLocation(), "interact", true)) return;
            } catch (RuntimeException unavailable) { return; /* Fail closed when region data is unavailable. */ }
            if (config.deniedOrTell(InsomniaFlags.Key.DAY_NAPS, event.getPlayer(),
                    event.getBed().getLocation())) return;
            // Bed use is forced to ALLOW and the nap is recorded before the player is actually
            // asleep; the origin, the bed foot position, pose, fixed-pose state and previous
            // sleeping-ignored flag are saved for restoring later.
            event.setUseBed(Event.Result.ALLOW);
            Player sleeper = event.getPlayer();
            UUID id = sleeper.getUniqueId();
            Block foot = bedFoot(event.getBed());
            naps.put(id, new Nap(sleeper.getLocation().clone(),
                    foot.getLocation().add(0.5, 1, 0.5), sleeper.getPose(),
                    api.compat().gameplay().hasFixedPose(sleeper),
                    sleeper.isSleepingIgnored()));
            // On the next tick the final useBed value left by later handlers and whether the
            // player really lies in bed decide between starting the nap and undoing it. Ignoring
            // sleep keeps a daytime napper out of the sleeping-player count.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player player = Bukkit.getPlayer(id);
                if (player == null || !naps.containsKey(id)) return;
                if (event.useBed() != Event.Result.DENY && player.isSleeping()) {
                    player.setSleepingIgnored(true);
                    sleep.start(player, System.currentTimeMillis());
                    tell(player, "dream.napping");
                } else stopNap(player);
            });
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNapLeave(PlayerBedLeaveEvent event) {
        if (!naps.containsKey(event.getPlayer().getUniqueId())) return;
        // The automatic daylight wake is cancelled for a living napper whose bed still passes
        // safeBed, so the server does not throw nappers out of bed during the day. Any other leave
        // ends the nap, restores the saved sleeping-ignored flag and stops the sleep session.
        if (!event.getPlayer().isDead() && safeBed(naps.get(event.getPlayer().getUniqueId()).bed)
                && BedLeaveOrigin.automaticDaylightWake()) {
            event.setCancelled(true);
            return;
        }
        Nap nap = naps.remove(event.getPlayer().getUniqueId());
        if (nap != null) event.getPlayer().setSleepingIgnored(nap.sleepingIgnored);
        sleep.stop(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedChoice(PlayerBedEnterEvent event) {
        // Only when the separate sleep dialog is off, this tells eligible sleepers that they can
        // choose the dream; it runs at MONITOR on entries that were not cancelled.
        if (enabled && !config.sleepDialogEnabled() && fatigue.ready(event.getPlayer().getUniqueId())
                && fatigue.fatigue(event.getPlayer().getUniqueId())
                >= config.dreamMinimumFatigue()
                && canOfferDream(event.getPlayer(), event.getBed()))
            tell(event.getPlayer(), "dream.choice");
    }

    /** True when the dream-world flag does not deny this player at the bed's foot block. */
    public boolean canOfferDream(Player player, Block bed) {
        return !config.deniedAt(InsomniaFlags.Key.DREAM_WORLD, player,
                bedFoot(bed).getLocation());
    }

    /**
     * A bed faces from its foot towards its head, so stepping opposite to the head's facing
     * reaches the foot; a foot or a non-bed block is returned unchanged.
     */
    private static Block bedFoot(Block block) {
        return block.getBlockData() instanceof Bed data && data.getPart() == Bed.Part.HEAD
                ? block.getRelative(data.getFacing().getOppositeFace()) : block;
    }

    /** A foot and head pair must rest on solid blocks and have two passable blocks above each part. */
    boolean safeDayBed(Block bedBlock) { return bedProblem(bedBlock) == null; }

    /**
     * Returns a message key describing the first problem, or null when the bed fits. Both halves
     * must exist as a matching foot and head, both must rest on solid blocks, and the two blocks
     * above each half must be passable.
     */
    private String bedProblem(Block bedBlock) {
        Block foot = bedFoot(bedBlock);
        if (!(foot.getBlockData() instanceof Bed bed) || bed.getPart() != Bed.Part.FOOT)
            return "dream.bed_required";
        Block head = foot.getRelative(bed.getFacing());
        if (!(head.getBlockData() instanceof Bed other) || other.getPart() != Bed.Part.HEAD)
            return "dream.bed_required";
        if (!foot.getRelative(0, -1, 0).getType().isSolid()
                || !head.getRelative(0, -1, 0).getType().isSolid()) return "bed_support";
        return !foot.getRelative(0, 1, 0).isPassable() || !foot.getRelative(0, 2, 0).isPassable()
                || !head.getRelative(0, 1, 0).isPassable() || !head.getRelative(0, 2, 0).isPassable()
                ? "bed_space" : null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Only dreaming players moving inside the dream world are considered.
        DreamVisit visit = active.get(event.getPlayer().getUniqueId());
        if (visit == null || event.getTo() == null || !worldId.equals(visit.worldId)
                || world == null || !event.getTo().getWorld().equals(world.world())) return;
        for (DreamLayout.Dungeon dungeon : generator.layout().dungeons()) {
            // Each dungeon's hint is sent once per visit, the first time the player comes within
            // six blocks of its entry.
            if (near(event.getTo(), dungeon.entry(), 6)
                    && visit.announced.add(dungeon.id()))
                tell(event.getPlayer(), "dream.hint_" + dungeon.type().name().toLowerCase(Locale.ROOT));
            // Cloud ruins waypoints are reached in order simply by walking near the next anchor,
            // and only for dungeons on the tower side the player is currently on that are not yet
            // claimed.
            if (dungeon.side() != visit.tower.side()
                    || dungeon.type() != DreamLayout.DungeonType.CLOUD_RUINS
                    || visit.claimed.contains(dungeon.id())) continue;
            // With three anchors, reaching the first sets progress to 1 and reports step 1 of 3;
            // after the third, progress is 3, the ready message is sent, and later anchors are
            // ignored because progress equals the anchor count.
            int progress = visit.progress.getOrDefault(dungeon.id(), 0);
            if (progress >= dungeon.puzzleAnchors().size()) continue;
            DreamLayout.BlockPos anchor = dungeon.puzzleAnchors().get(progress);
            if (!near(event.getTo(), anchor, 2.2)) continue;
            visit.progress.put(dungeon.id(), progress + 1);
            tell(event.getPlayer(), "dream.cloud_waypoint",
                    "step", progress + 1, "total", dungeon.puzzleAnchors().size());
            if (progress + 1 == dungeon.puzzleAnchors().size())
                tell(event.getPlayer(), "dream.cloud_ready");
        }
        // Any move inside the dream world may also start the nightmare keep.
        startNightmareIfNear(visit, event.getPlayer(), event.getTo());
    }

    public void handleSharedEvents(EventStages stages) {
        // These handlers have no annotations and run only once registered with the regulator at
        // the given stages.
        stages.handle(plugin, PlayerInteractEvent.class, EventStage.ACT, true, this::onInteract);
        stages.handle(plugin, EntityDamageByEntityEvent.class, EventStage.PROTECT, this::onEntityDamage);
        stages.handle(plugin, EntityDamageEvent.class, EventStage.FINISH, this::onDamage);
        stages.handle(plugin, EntityDamageEvent.class, EventStage.OBSERVE, this::onNapDamage);
        stages.handle(plugin, EntityDeathEvent.class, EventStage.FINISH, true, this::onMobDeath);
        stages.handle(plugin, PlayerDeathEvent.class, EventStage.OBSERVE, true, this::onDeath);
        stages.handle(plugin, PlayerTeleportEvent.class, EventStage.OBSERVE, this::onNapTeleport);
    }

    /** Cloud ruins progress in physical order; crystal vaults reset on an out-of-order click. */
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        DreamVisit visit = active.get(player.getUniqueId());
        // Only main-hand right clicks on a block in the dream world by a dreaming player are
        // handled; the off-hand event is ignored so a click is not handled twice.
        if (event.getHand() != EquipmentSlot.HAND || visit == null
                || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null
                || world == null || !event.getClickedBlock().getWorld().equals(world.world()))
            return;
        Block clicked = event.getClickedBlock();
        // Tower buttons are checked first and always cancel the click. A WAITING result means a
        // transfer will start after the configured delay; any other result is reported as
        // unavailable.
        for (DreamLayout.Tower tower : generator.layout().towers()) {
            DreamLayout.BlockPos button = tower.button();
            if (clicked.getX() != button.x() || clicked.getY() != button.y()
                    || clicked.getZ() != button.z()) continue;
            event.setCancelled(true);
            long now = System.currentTimeMillis();
            TowerTransfer.Result result = visit.tower.request(player, tower, now,
                    towerAllowed(visit, player, now), config.dreamTowerDelayMillis());
            tell(player, result == TowerTransfer.Result.WAITING ? "dream.tower_departing"
                    : "dream.tower_unavailable");
            if (result == TowerTransfer.Result.WAITING && config.dreamTowerEffects())
                player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.3f);
            return;
        }
        for (DreamLayout.Dungeon dungeon : generator.layout().dungeons()) {
            if (dungeon.side() != visit.tower.side()) continue;
            // Only dungeons on the player's current tower side count, and a click matters only on
            // one of the dungeon's marker blocks or, for cloud ruins, its reward block. Dungeons
            // are skipped once their claim has been credited for this visit.
            boolean cloudReward = dungeon.type() == DreamLayout.DungeonType.CLOUD_RUINS
                    && sameBlock(clicked, dungeon.reward());
            if (visit.claimed.contains(dungeon.id())
                    || !(isMarker(dungeon, clicked) || cloudReward)) continue;
            if (dungeon.type() == DreamLayout.DungeonType.CRYSTAL_VAULT) {
                int progress = visit.progress.getOrDefault(dungeon.id(), 0);
                // A completed crystal vault can be completed again by clicking its last anchor;
                // this matters because claimed is only set once crediting succeeds, while
                // queueReward keeps the same claim from being queued twice.
                if (progress >= dungeon.puzzleAnchors().size()) {
                    if (sameBlock(clicked, dungeon.puzzleAnchors().getLast()))
                        completeDungeon(visit, player, dungeon);
                    event.setCancelled(true);
                    return;
                }
                DreamLayout.BlockPos expected = dungeon.puzzleAnchors().get(progress);
                // Crystal vault anchors must be clicked in order, each step raising the chime
                // pitch (the third click plays at 1.1 + 0.3 = 1.4); any other anchor of the same
                // vault resets progress to zero.
                if (sameBlock(clicked, expected)) {
                    progress++;
                    visit.progress.put(dungeon.id(), progress);
                    player.playSound(clicked.getLocation(), "minecraft:block.amethyst_block.chime", 0.9f,
                            1.1f + progress * 0.1f);
                    if (progress == dungeon.puzzleAnchors().size()) completeDungeon(visit, player, dungeon);
                    else tell(player, "dream.crystal_progress",
                            "step", progress, "total", dungeon.puzzleAnchors().size());
                } else {
                    visit.progress.put(dungeon.id(), 0);
                    tell(player, "dream.crystal_reset");
                }
                event.setCancelled(true);
                return;
            }
            if (dungeon.type() == DreamLayout.DungeonType.CLOUD_RUINS) {
                DreamLayout.BlockPos reward = dungeon.reward();
                // Cloud ruins pay out only after all waypoints were walked in onMove and the
                // reward block is clicked; otherwise the player is told which part is missing.
                if (progressComplete(visit, dungeon) && sameBlock(clicked, reward))
                    completeDungeon(visit, player, dungeon);
                else tell(player, progressComplete(visit, dungeon)
                        ? "dream.reward_marker" : "dream.cloud_need_waypoints");
                event.setCancelled(true);
                return;
            }
        }
        // A click on anything else with the core visit tool is still cancelled so the tool does no
        // vanilla action.
        if (event.getItem() != null && api.worldGenerator().worlds().visits().isTool(event.getItem()))
            event.setCancelled(true);
    }

    private boolean towerAllowed(DreamVisit visit, Player player, long now) {
        // Transfers need the realm enabled, this exact visit object still active, time left, the
        // player in the dream world, no nightmare running, no combat, and a core visit in the
        // ACTIVE phase.
        return enabled && active.get(player.getUniqueId()) == visit
                && visit.deadline > now && world != null && world.world().equals(player.getWorld())
                && (!visit.nightmareStarted || visit.nightmareDone)
                && !activity.inCombat(player.getUniqueId(), now)
                && api.worldGenerator().worlds().visits().visit(player.getUniqueId())
                .map(coreVisit -> coreVisit.phase() == Visit.Phase.ACTIVE).orElse(false);
    }

    private boolean isMarker(DreamLayout.Dungeon dungeon, Block clicked) {
        for (DreamLayout.BlockPos anchor : dungeon.puzzleAnchors())
            if (sameBlock(clicked, anchor)) return true;
        return false;
    }

    private boolean progressComplete(DreamVisit visit, DreamLayout.Dungeon dungeon) {
        return visit.progress.getOrDefault(dungeon.id(), 0) >= dungeon.puzzleAnchors().size();
    }

    public void onDamage(EntityDamageEvent event) {
        // Void damage, or any damage that would drop health plus absorption to zero or below, is
        // cancelled and the player is woken instead of dying in the dream.
        if (!(event.getEntity() instanceof Player player) || !active.containsKey(player.getUniqueId())
                || world == null || !player.getWorld().equals(world.world())) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID
                || event.getFinalDamage() >= player.getHealth() + player.getAbsorptionAmount()) {
            event.setCancelled(true);
            interruptedWake(player,
                    event.getCause() == EntityDamageEvent.DamageCause.VOID);
        }
    }

    /** Player-versus-player harm in the dream world is denied; dream mobs only fight their owner's group. */
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Player damage to another player in the dream world, directly or by projectile, is
        // cancelled; a player hurting themselves is left alone.
        if (event.getEntity() instanceof Player victim && world != null
                && victim.getWorld().equals(world.world()) && playerAttacker(event.getDamager()) != null
                && !playerAttacker(event.getDamager()).equals(victim)) { event.setCancelled(true); return; }
        // A dream mob can only be hurt by players in its owner's group, so environmental and mob
        // damage to it are cancelled. A player in the dream world can only be hurt by a dream mob,
        // directly or by its projectile, when the player is in that mob's owner's group.
        if (isDreamMob(event.getEntity())) {
            UUID owner = mobOwner(event.getEntity());
            Player attacker = playerAttacker(event.getDamager());
            if (attacker == null || !shares(owner, attacker.getUniqueId())) event.setCancelled(true);
        } else if (event.getEntity() instanceof Player victim && world != null
                && victim.getWorld().equals(world.world()) && isDreamMobAttacker(event.getDamager())) {
            UUID owner = mobOwner(projectileShooter(event.getDamager()));
            if (!shares(owner, victim.getUniqueId())) event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        // Dream mobs may only target players in their owner's group; targets that are not players
        // are refused as well.
        if (!isDreamMob(event.getEntity())) return;
        UUID owner = mobOwner(event.getEntity());
        if (!(event.getTarget() instanceof Player target) || !shares(owner, target.getUniqueId()))
            event.setCancelled(true);
    }

    /** Only configured nightmare waves may inhabit the Dream Realm. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Every creature spawn in the dream world is cancelled except the ones spawnWave performs
        // while spawningWave is set.
        if (world != null && event.getLocation().getWorld().equals(world.world())
                && !spawningWave) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExperience(PlayerExpChangeEvent event) {
        // Experience gains are zeroed for anyone counted by inDream, including core visits without
        // local state.
        if (inDream(event.getPlayer().getUniqueId())) event.setAmount(0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectile(ProjectileLaunchEvent event) {
        // Projectiles from dream mobs are removed when the owner has no active visit, and after
        // dropping ids of projectiles that no longer exist each visit tracks at most 128; any
        // further launch is removed at once.
        Entity shooter = projectileShooter(event.getEntity());
        if (!isDreamMob(shooter)) return;
        UUID owner = mobOwner(shooter);
        DreamVisit visit = active.get(owner);
        if (visit == null) { event.getEntity().remove(); return; }
        visit.projectiles.removeIf(id -> Bukkit.getEntity(id) == null);
        if (visit.projectiles.size() >= 128) {
            event.getEntity().remove();
            return;
        }
        visit.projectiles.add(event.getEntity().getUniqueId());
        // Tracked projectiles are hidden from everyone outside the owner's group, matching how the
        // mobs themselves are shown.
        for (Player viewer : Bukkit.getOnlinePlayers()) if (!shares(owner, viewer.getUniqueId()))
            viewer.hideEntity(plugin, event.getEntity());
    }

    public void onMobDeath(EntityDeathEvent event) {
        // Dream mobs never drop items or experience, whatever killed them.
        if (!isDreamMob(event.getEntity())) return;
        // Dream mobs drop neither items nor experience.
        event.getDrops().clear();
        event.setDroppedExp(0);
        UUID owner = mobOwner(event.getEntity());
        String sessionId = event.getEntity().getPersistentDataContainer().get(visitKey,
                PersistentDataType.STRING);
        DreamVisit visit = owner == null ? null : active.get(owner);
        // Only a mob from the owner's current session that is still tracked counts. A kill by
        // someone in the group counts toward the wave; any other death lowers waveSpawned so
        // advanceNightmare spawns a replacement, never below the kills already made: expected 5,
        // spawned 5, kills 2, and a burned mob leaves spawned 4 and one more to spawn.
        if (visit != null && visit.sessionId.equals(sessionId)
                && visit.mobs.remove(event.getEntity().getUniqueId())) {
            if (event.getEntity().getKiller() != null
                    && shares(owner, event.getEntity().getKiller().getUniqueId())) visit.waveKills++;
            else {
                visit.waveSpawned = Math.max(visit.waveKills, visit.waveSpawned - 1);
                Player host = Bukkit.getPlayer(owner);
                if (host != null) tell(host, "wave_replacement");
            }
            reportWave(owner, visit);
        }
        // The entity is removed in every case so the corpse does not linger.
        removeMob(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) { stopNap(event.getPlayer()); cleanup(event.getPlayer().getUniqueId(), true); }

    public void onDeath(PlayerDeathEvent event) {
        // Death in the dream world asks the core to end the visit, which leads to the normal
        // cleanup.
        if (world != null && event.getEntity().getWorld().equals(world.world()))
            wake(event.getEntity(), ExitReason.PLUGIN);
    }

    private void startNightmareIfNear(DreamVisit visit, Player player, Location location) {
        // A player who is a companion of another host cannot start a keep of their own. The
        // nightmare starts once, when the player comes within 4.5 blocks of the encounter spawn of
        // the keep on their current side, and the week's modifiers are fixed for the whole run at
        // that point.
        DreamLayout.Dungeon keep = dungeon(DreamLayout.DungeonType.NIGHTMARE_KEEP, visit.tower.side());
        if (companions.hostOf(player.getUniqueId()).isPresent()) return;
        if (keep != null && !visit.nightmareStarted
                && near(location, keep.encounterSpawn(), 4.5)) {
            visit.nightmareStarted = true;
            visit.nightmareWave = 0;
            visit.nightmareStartedAt = System.currentTimeMillis();
            visit.modifiers = weeklyModifiers();
            if (!visit.modifiers.isEmpty())
                tell(player, "weekly.started", "modifiers", modifierNames(player, visit.modifiers));
            beginWave(visit, player);
        }
    }

    private void advanceNightmare(DreamVisit visit, Player player, long now) {
        // Nothing advances while the wave is stalled; retryWave clears the stall.
        if (visit.stalledAt != 0) return;
        // While kills are short of the expected count, missing mobs are retried every five
        // seconds, and the first retry runs at once because nextSpawnRetry starts at zero. Three
        // retries in a row that leave no live mob and spawn nothing mark the wave stalled, which
        // also stops the dream clock.
        if (visit.waveKills < visit.waveExpected) {
            if (visit.waveSpawned < visit.waveExpected && now >= visit.nextSpawnRetry) {
                visit.nextSpawnRetry = now + 5_000;
                int before = visit.waveSpawned;
                spawnWave(visit, player);
                if (visit.mobs.isEmpty() && before == visit.waveSpawned && ++visit.spawnAttempts >= 3) {
                    visit.stalledAt = now;
                    tell(player, "wave_stalled");
                }
            }
            return;
        }
        // Once every mob of the wave is killed, the next wave begins; after the last one the keep
        // is completed and, if modifiers applied, the weekly time is recorded.
        List<Integer> waves = config.dreamNightmareWaves();
        if (visit.nightmareWave < waves.size()) { beginWave(visit, player); return; }
        visit.nightmareDone = true;
        DreamLayout.Dungeon keep = dungeon(DreamLayout.DungeonType.NIGHTMARE_KEEP, visit.tower.side());
        if (keep != null) completeDungeon(visit, player, keep);
        if (!visit.modifiers.isEmpty()) finishWeekly(player, now - visit.nightmareStartedAt);
    }

    /** Sends wave progress to the host and the host's companions. */
    private void reportWave(UUID owner, DreamVisit visit) {
        Player host = Bukkit.getPlayer(owner);
        if (host == null) return;
        ArrayList<UUID> viewers = new ArrayList<>(companions.companionsOf(owner));
        viewers.add(owner);
        for (UUID id : viewers) {
            Player viewer = Bukkit.getPlayer(id);
            if (viewer != null) tell(viewer, "wave_progress", "player", host.getName(),
                    "wave", visit.nightmareWave, "kills", visit.waveKills,
                    "total", visit.waveExpected);
        }
    }

    /** Resume the current wave without granting or forgiving any remaining obligation. */
    public void retryWave(Player player) {
        DreamVisit visit = active.get(player.getUniqueId());
        if (visit == null || visit.stalledAt == 0) return;
        long now = System.currentTimeMillis();
        // The stalled time is added back to the dream's deadline.
        visit.deadline += now - visit.stalledAt;
        visit.stalledAt = 0;
        visit.spawnAttempts = 0;
        visit.nextSpawnRetry = now;
    }

    private void beginWave(DreamVisit visit, Player owner) {
        // Waves come from the configured list; the HORDE modifier adds two mobs, and the result is
        // clamped to 1–32, so 31 with HORDE gives 32 and 0 gives 1. The post-increment leaves
        // nightmareWave as the 1-based number of the wave just begun.
        List<Integer> waves = config.dreamNightmareWaves();
        if (visit.nightmareWave >= waves.size()) return;
        visit.waveExpected = Math.clamp(waves.get(visit.nightmareWave++)
                + (visit.modifiers.contains(WeeklyNightmare.Modifier.HORDE) ? 2 : 0), 1, 32);
        // Counters and tracked mobs are reset for the new wave; the previous wave ended with all
        // its mobs killed.
        visit.spawnAttempts = visit.waveSpawned = visit.waveKills = 0;
        visit.mobs.clear();
        spawnWave(visit, owner);
        reportWave(owner.getUniqueId(), visit);
        tell(owner, "dream.nightmare_wave", "wave", visit.nightmareWave, "total", waves.size());
        // The DARKNESS modifier gives the owner and online companions 240 ticks (12 seconds) of
        // darkness at the start of each wave, without particles or icon.
        if (visit.modifiers.contains(WeeklyNightmare.Modifier.DARKNESS)) {
            List<UUID> dreamers = new ArrayList<>(companions.companionsOf(owner.getUniqueId()));
            dreamers.add(owner.getUniqueId());
            for (UUID id : dreamers) {
                Player p = Bukkit.getPlayer(id);
                if (p != null)
                    p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 240, 0, false, false));
            }
        }
    }

    /**
     * Fills slots from waveSpawned up to waveExpected. Each slot tries the keep's puzzle anchors
     * in turn, starting at an index shifted by the slot and the failed attempts, and nudges the
     * spot by ±0.65 on x by slot parity and by -0.4, 0 or 0.4 on z by slot mod 3: slot 4 uses x
     * -0.65, z 0.
     */
    private void spawnWave(DreamVisit visit, Player owner) {
        DreamLayout.Dungeon keep = dungeon(DreamLayout.DungeonType.NIGHTMARE_KEEP, visit.tower.side());
        if (keep == null || world == null || world.world() == null) return;
        List<DreamLayout.BlockPos> safeAnchors = keep.puzzleAnchors();
        EntityType[] types = {EntityType.HUSK, EntityType.VINDICATOR, EntityType.WITHER_SKELETON};
        for (int i = visit.waveSpawned; i < visit.waveExpected; i++) {
            Location spawn = null;
            for (int offset = 0; offset < safeAnchors.size(); offset++) {
                DreamLayout.BlockPos anchor
                        = safeAnchors.get((i + offset + visit.spawnAttempts) % safeAnchors.size());
                Location candidate = blockLocation(world.world(), anchor)
                        .add(i % 2 == 0 ? -0.65 : 0.65, 0, (i % 3 - 1) * 0.4);
                Block feet = candidate.getBlock();
                // A spot needs passable feet and head space and a solid block below; a slot with
                // no such anchor is skipped and retried later.
                if (feet.isPassable() && feet.getRelative(0, 1, 0).isPassable()
                        && feet.getRelative(0, -1, 0).getType().isSolid()) {
                    spawn = candidate; break;
                }
            }
            if (spawn == null) continue;
            Entity entity;
            try {
                // The mob type cycles through husk, vindicator and wither skeleton by wave number
                // plus slot. The mob is made invisible by default inside the spawn callback,
                // before it enters the world, so nobody sees it until shown below; the finally
                // block clears the flag even when a slot is skipped.
                spawningWave = true;
                Class<? extends Entity> entityClass = types[(visit.nightmareWave + i) % types.length]
                        .getEntityClass();
                if (entityClass == null || !Mob.class.isAssignableFrom(entityClass)) continue;
                entity = world.world().spawn(spawn, entityClass.asSubclass(Mob.class),
                        spawned -> spawned.setVisibleByDefault(false));
            } catch (RuntimeException ignored) {
                // A failed spawn leaves this slot for a later retry.
                continue;
            } finally { spawningWave = false; }
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                if (entity != null) entity.remove();
                continue;
            }
            // The tags let onMobDeath, onTarget, onProjectile, onEntityDamage and enable recognise
            // the mob, its owner and its session even after a restart, since the mob is persistent
            // and never despawns by distance.
            PersistentDataContainer pdc = entity.getPersistentDataContainer();
            pdc.set(mobKey, PersistentDataType.BYTE, (byte) 1);
            pdc.set(ownerKey, PersistentDataType.STRING, owner.getUniqueId().toString());
            pdc.set(visitKey, PersistentDataType.STRING, visit.sessionId);
            mob.setRemoveWhenFarAway(false);
            mob.setPersistent(true);
            mob.setCanPickupItems(false);
            mob.setTarget(owner);
            // SWIFT, ARMORED and FEROCIOUS add speed, resistance and strength at level one with
            // duration -1, which the API treats as infinite; other modifiers add no effect here.
            for (WeeklyNightmare.Modifier modifier : visit.modifiers) {
                PotionEffectType type = switch (modifier) {
                    case SWIFT -> PotionEffectType.SPEED;
                    case ARMORED -> PotionEffectType.RESISTANCE;
                    case FEROCIOUS -> PotionEffectType.STRENGTH;
                    default -> null;
                };
                if (type != null) mob.addPotionEffect(new PotionEffect(type, -1, 0, false, false));
            }
            api.compat().platform().customName(mob, LegacyComponentSerializer.legacySection()
                    .deserialize(config.messages().text(owner, "dream.mob_name")));
            mob.setCustomNameVisible(false);
            // The mob is hidden from everyone outside the owner's group and shown to everyone in
            // it.
            for (Player online : Bukkit.getOnlinePlayers())
                if (!shares(owner.getUniqueId(), online.getUniqueId())) online.hideEntity(plugin, entity);
            for (Player online : Bukkit.getOnlinePlayers())
                if (shares(owner.getUniqueId(), online.getUniqueId())) online.showEntity(plugin, entity);
            visit.mobs.add(entity.getUniqueId());
            visit.waveSpawned++;
            visit.spawnAttempts = 0;
        }
    }

    /**
     * Does nothing once this visit's claim for the dungeon was credited, and grants nothing when
     * the dungeon has no valid reward configured. The claim id joins the session id and dungeon
     * id, so repeated completions in one visit produce the same id.
     */
    private void completeDungeon(DreamVisit visit, Player player, DreamLayout.Dungeon dungeon) {
        if (visit.claimed.contains(dungeon.id())) return;
        ItemStack[] reward = parseRewards(dungeon.id());
        if (reward.length == 0) {
            tell(player, "dream.reward_unconfigured");
            return;
        }
        String claimId = stableClaimId(visit.sessionId, dungeon.id());
        int chapter = -1;
        // The reward counts as a quest chapter only when the player's active quest currently
        // requires this dungeon type; chapter -1 means no chapter.
        if (questAvailable(player)) {
            DreamQuestStore.Progress progress = quests.progress(player.getUniqueId());
            if (progress.active() && progress.required() == dungeon.type())
                chapter = progress.stage();
        }
        queueReward(player, claimId, dungeon.id(), dungeon.type(), chapter, reward);
    }

    private void queueReward(Player player, String claimId, String dungeon,
                             DreamLayout.DungeonType type, int chapter, ItemStack[] items) {
        // The earned record keeps material names and amounts so enable can rebuild the items after
        // a restart.
        List<DreamQuestStore.Stack> materials = Arrays.stream(items)
                .map(i -> new DreamQuestStore.Stack(i.getType().name(), i.getAmount())).toList();
        DreamQuestStore.Earned earned = new DreamQuestStore.Earned(
                player.getUniqueId(), claimId, dungeon, type, chapter, materials);
        PendingReward pending = new PendingReward(player.getUniqueId(), claimId, dungeon, items, earned);
        // Only a newly queued claim is credited immediately; an id already in the queue is left
        // for tick to retry.
        PendingReward queued = pendingRewards.putIfAbsent(claimId, pending);
        if (queued == null) credit(pending);
    }

    /**
     * Each entry is "material" or "material:amount". Amounts that are not numbers count as 1, and
     * numbers below 1 are raised to 1; unknown materials, air and amounts above the stack size are
     * skipped. "DIAMOND:3" gives three diamonds, "STONE:abc" one stone, and "DIAMOND:99" nothing.
     */
    private ItemStack[] parseRewards(String dungeon) {
        List<ItemStack> items = new ArrayList<>();
        for (String spec : config.dreamRewards(dungeon)) {
            String[] parts = spec.split(":", 2);
            Material material = Material.matchMaterial(parts[0].trim());
            int amount = parts.length == 2 ? parsePositive(parts[1], 1) : 1;
            if (material == null || material.isAir() || amount > material.getMaxStackSize()) continue;
            items.add(new ItemStack(material, amount));
        }
        return items.toArray(ItemStack[]::new);
    }

    /**
     * The earned record is enqueued in the quest store before the pouch is credited and marked
     * delivered afterwards, so a failure in between leaves it pending for enable to reload. Any
     * exception keeps the reward in the queue for the next retry.
     */
    private void credit(PendingReward reward) {
        try {
            if (reward.earned != null) quests.enqueue(reward.earned);
            pouch.credit(reward.player, reward.claimId, reward.items);
            if (reward.earned != null) quests.delivered(reward.earned);
            pendingRewards.remove(reward.claimId);
            warnedClaims.remove(reward.claimId);
            // The dungeon is marked claimed only for the visit whose session matches the claim id,
            // so a reward credited late cannot block a dungeon in a newer visit.
            DreamVisit visit = active.get(reward.player);
            if (visit != null && visit.sessionId.equals(reward.sessionId()))
                visit.claimed.add(reward.dungeon);
            Player questPlayer = Bukkit.getPlayer(reward.player);
            // Players with quests get the quest view when the reward advanced a chapter, and any
            // finished quest's ending reward is credited; a failure there is logged and retried on
            // the next credit or claim.
            if (questPlayer != null && questPlayer.isOnline() && questAvailable(questPlayer)) {
                if (reward.earned != null && reward.earned.chapter() >= 0) showQuest(questPlayer);
                try { creditQuestEnding(questPlayer); } catch (RuntimeException failure) {
                    plugin.getLogger().warning("Ending reward awaiting retry for " + reward.player);
                }
            }
            Player player = Bukkit.getPlayer(reward.player);
            if (player != null && player.isOnline()) {
                // Weekly rewards get their own message; dungeon rewards list the localized dungeon
                // name with each stack as amount and material name, dashes in the dungeon id
                // becoming underscores in the key.
                if (reward.dungeon.equals("weekly")) tell(player, "weekly.reward");
                else {
                    String name = config.messages().text(player, "dream.name_"
                            + reward.dungeon.replace('-', '_'));
                    String items = Arrays.stream(reward.items).map(i -> i.getAmount() + "× "
                            + i.getType().name()).collect(Collectors.joining(", "));
                    tell(player, "dream.loot_pouched", "dungeon", name + " (" + items + ")");
                }
            }
        } catch (RuntimeException failure) {
            // The reward stays queued and is retried on a later tick; only the first failure is logged.
            if (warnedClaims.add(reward.claimId))
                plugin.getLogger().warning("Dream reward credit will retry for " + reward.player
                        + " (" + reward.claimId + "): " + failure.getMessage());
        }
    }

    /**
     * Any parsed integer below 1 becomes 1, and text that is not an integer returns the fallback.
     */
    private static int parsePositive(String raw, int fallback) {
        try { return Math.max(1, Integer.parseInt(raw)); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private boolean questAvailable(Player player) {
        return quests != null && config.dreamQuestsEnabled()
                && player.hasPermission("insomnia.dream.quest");
    }

    /**
     * The store's actions are kept only if the dungeon type each needs exists in this layout:
     * start needs the current requirement, mercy needs cloud ruins, courage needs the keep, and
     * restore or master need the keep on the mercy path and cloud ruins otherwise. Actions without
     * a mapping always pass.
     */
    public List<String> questActions(Player player) {
        if (!config.dreamEnabled() || !questAvailable(player)) return List.of();
        DreamQuestStore.Progress state = quests.progress(player.getUniqueId());
        return state.actions().stream().filter(action -> {
            DreamLayout.DungeonType needed = switch (action) {
                case "start" -> state.required();
                case "mercy", "courage", "restore", "master" -> switch (action) {
                    case "mercy" -> DreamLayout.DungeonType.CLOUD_RUINS;
                    case "courage" -> DreamLayout.DungeonType.NIGHTMARE_KEEP;
                    default -> state.path() == DreamQuestStore.Path.MERCY
                            ? DreamLayout.DungeonType.NIGHTMARE_KEEP
                            : DreamLayout.DungeonType.CLOUD_RUINS;
                };
                default -> null;
            };
            return needed == null || generator.layout().dungeons().stream()
                    .anyMatch(d -> d.type() == needed);
        }).toList();
    }

    /**
     * A finished quest shows its ending and reward; a required dungeon missing from the layout, a
     * paused quest, and a chapter without an objective each get their own short view.
     */
    public List<String> questLines(Player player) {
        DreamQuestStore.Progress state = quests.progress(player.getUniqueId());
        if (state.finished()) return List.of(config.message(player, "quest.ending_"
                        + state.ending()), config.message(player, "quest.reward"));
        if (state.required() != null && generator.layout().dungeons().stream()
                .noneMatch(d -> d.type() == state.required()))
            return List.of(config.message(player, "site_absent"));
        if (!state.active()) return List.of(config.message(player, "quest.paused"));
        String chapter = config.message(player, "quest.chapter_" + state.stage());
        if (state.required() == null) return List.of(chapter);
        String dungeon = config.messages().text(player, "dream.name_"
                + state.required().name().toLowerCase(Locale.ROOT));
        return List.of(chapter, config.message(player, "quest.objective", "dungeon", dungeon));
    }

    public void quest(Player player, String action) {
        if (!config.dreamQuestsEnabled()) { tell(player, "feature_off"); return; }
        if (!config.dreamEnabled()) { needs(player, "dream.enabled"); return; }
        if (!questAvailable(player)) { tell(player, "quest.unavailable"); return; }
        try {
            String selected = action == null ? "status" : action.toLowerCase(Locale.ROOT);
            // An unknown action lists the valid ones by their localized names and shows the
            // current quest state.
            if (!questActions(player).contains(selected)) {
                tell(player, "qol.quest_invalid", "actions", String.join(", ", questActions(player).stream()
                        .map(id -> config.messages().plain(player,
                                "commands.dream.values." + id)).toList()));
                showQuest(player); return;
            }
            switch (selected) {
                case "start" -> quests.setActive(player.getUniqueId(), true);
                case "pause" -> quests.setActive(player.getUniqueId(), false);
                // Branch choices go through a confirmation dialog whose check re-tests that the
                // player is online, has permission and still has the action available, so a choice
                // that became invalid while the dialog was open is not applied.
                case "mercy", "courage", "restore", "master" -> {
            Messages texts = config.messages();
            Confirmation.open(plugin, api, texts, player, texts.plain(player, "qol.quest_confirm",
                    "branch", texts.plain(player, "commands.dream.values." + selected)),
                    p -> p.isOnline() && p.hasPermission("insomnia.dream")
                            && questActions(p).contains(selected), p -> {
                        try { quests.choose(p.getUniqueId(), selected); showQuest(p); }
                        catch (RuntimeException error) { tell(p, "dream.storage_unavailable"); }
                    }, this::showQuest);
                    return;
                }
                case "status" -> {}
                default -> { tell(player, "quest.usage"); return; }
            }
            // start, pause and status fall through to crediting any finished ending and showing
            // the quest.
            creditQuestEnding(player);
            showQuest(player);
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Dream quest storage unavailable: " + failure.getMessage());
            tell(player, "dream.storage_unavailable");
        }
    }

    private void showQuest(Player player) { questLines(player).forEach(player::sendMessage); }

    /**
     * Does nothing unless quests are available and the quest is finished. Unlike dungeon rewards,
     * an invalid entry throws instead of being skipped, and the list must hold 1 to 36 stacks; the
     * credit uses the per-player id from DreamQuestStore.rewardId, which is the same on every
     * call.
     */
    private void creditQuestEnding(Player player) {
        if (!questAvailable(player) || pouch == null) return;
        DreamQuestStore.Progress state = quests.progress(player.getUniqueId());
        if (!state.finished()) return;
        List<ItemStack> rewards = new ArrayList<>();
        for (String spec : config.dreamQuestRewards(state.ending())) {
            String[] parts = spec.split(":", 2);
            Material material = Material.matchMaterial(parts[0].trim());
            int amount = parts.length == 2 ? parsePositive(parts[1], 1) : 1;
            if (material == null || material.isAir() || !material.isItem()
                    || amount > material.getMaxStackSize())
                throw new IllegalArgumentException("Invalid dream quest reward: " + spec);
            rewards.add(new ItemStack(material, amount));
        }
        if (rewards.isEmpty() || rewards.size() > 36)
            throw new IllegalArgumentException("Dream quest reward count must be 1..36");
        pouch.credit(player.getUniqueId(), DreamQuestStore.rewardId(player.getUniqueId()),
                rewards.toArray(ItemStack[]::new));
    }

    /**
     * Linear interpolation of fatigue between the two thresholds, clamped to 0–1. Fatigue 70 with
     * thresholds 50 and 90 and durations of 300,000 and 900,000 ms gives ratio 0.5 and 600,000 ms.
     * Dividing by at least 1 keeps equal or reversed thresholds from dividing by zero.
     */
    public static long durationMillis(double fatigue, double minimumFatigue, double maximumFatigue,
                                      long minimumMillis, long maximumMillis) {
        double ratio = Math.clamp((fatigue - minimumFatigue)
                / Math.max(1, maximumFatigue - minimumFatigue), 0, 1);
        return minimumMillis + Math.round((maximumMillis - minimumMillis) * ratio);
    }

    /** Derives a deterministic id from the player, the visit start and the world. */
    public static String stableSessionId(UUID player, long visitStartedAt, String worldId) {
        String source = player + ":" + visitStartedAt + ":" + worldId;
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String stableClaimId(String sessionId, String dungeonId) {
        return sessionId + ":" + dungeonId;
    }

    private boolean isDreamMob(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(mobKey, PersistentDataType.BYTE);
    }

    /**
     * Returns null when the owner tag is missing or is not a valid UUID, since either makes
     * UUID.fromString throw.
     */
    private UUID mobOwner(Entity entity) {
        try {
            return UUID.fromString(entity.getPersistentDataContainer().get(ownerKey,
                    PersistentDataType.STRING));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A projectile counts as its shooter when a player fired it.
     */
    private static Player playerAttacker(Entity entity) {
        return entity instanceof Player p ? p : entity instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter ? shooter : null;
    }

    private boolean isDreamMobAttacker(Entity entity) {
        return isDreamMob(projectileShooter(entity));
    }

    /**
     * Returns the shooting entity for projectiles fired by an entity, and the given entity
     * otherwise.
     */
    private static Entity projectileShooter(Entity entity) {
        return entity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter
                ? shooter : entity;
    }

    private void removeMob(Entity entity) {
        if (entity != null && entity.isValid()) entity.remove();
    }

    private void updateTimeBar(Player player, DreamVisit visit, long remaining) {
        // Without a time bar nothing is shown; without messages the title falls back to fixed
        // English text.
        if (visit.timeBar == null) return;
        String time = DreamTimeBar.timeText(remaining);
        String title = config.messages() == null
                ? "Dream time: " + time
                : config.messages().text(player, "dream.time_bar", "time", time);
        visit.timeBar.update(remaining, title);
    }

    private void cleanup(UUID id, boolean finishSleep) {
        // Bonds end first, while the visit is still in active, so endBonds can find the host's
        // mobs and hide them from companions.
        endBonds(id);
        DreamVisit visit = active.remove(id);
        if (visit != null && visit.timeBar != null) visit.timeBar.close();
        // finishSleep is false when called from DreamHooks.leaving, which has already stopped the
        // sleep session.
        if (finishSleep) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) sleep.stop(player, true);
        }
        // Pending tower transfers are cancelled and every tracked mob and projectile of the visit
        // is removed from the world.
        if (visit != null) {
            visit.tower.cancel();
            Set<UUID> owned = new HashSet<>(visit.mobs);
            owned.addAll(visit.projectiles);
            for (UUID mob : owned) {
                Entity entity = Bukkit.getEntity(mob);
                if (entity != null) removeMob(entity);
            }
        }
        pendingEntries.remove(id);
    }

    /**
     * Matches the block one below the position, where placePuzzleMarkers put the marker.
     */
    private static boolean sameBlock(Block block, DreamLayout.BlockPos pos) {
        return block.getX() == pos.x() && block.getY() == pos.y() - 1 && block.getZ() == pos.z();
    }

    /**
     * Compares block coordinates on x and z, so the area is a square rather than a circle: radius
     * 2.2 accepts differences up to 2 blocks. Height uses the exact y and allows 2.5 blocks either
     * way.
     */
    private static boolean near(Location location, DreamLayout.BlockPos pos, double radius) {
        return location.getWorld() != null && location.getBlockX() - pos.x() <= radius
                && pos.x() - location.getBlockX() <= radius
                && location.getBlockZ() - pos.z() <= radius
                && pos.z() - location.getBlockZ() <= radius
                && Math.abs(location.getY() - pos.y()) <= 2.5;
    }

    private static Location blockLocation(World world, DreamLayout.BlockPos pos) {
        return new Location(world, pos.x() + 0.5, pos.y(), pos.z() + 0.5);
    }

    /**
     * Returns the first dungeon of the type on that tower side, or null when the layout has none.
     */
    private DreamLayout.Dungeon dungeon(DreamLayout.DungeonType type, int side) {
        return generator.layout().dungeons().stream()
                .filter(d -> d.type() == type && d.side() == side).findFirst().orElse(null);
    }

    /**
     * Group membership comes from DreamCompanions; without it the group would be only the host.
     */
    private boolean shares(UUID host, UUID player) {
        return companions == null ? host != null && host.equals(player) : companions.shares(host, player);
    }

    /**
     * These settings are read directly from the plugin configuration on each call; the limit
     * defaults to 3 and is clamped to 1–8.
     */
    private boolean companionsEnabled() {
        return plugin.getConfig().getBoolean("dream.companions.enabled", true);
    }

    private int maxCompanions() {
        return Math.clamp(plugin.getConfig().getInt("dream.companions.max", 3), 1, 8);
    }

    /** Lists hosts whose invitation the viewer may accept, or dreamers the viewer may invite. */
    public List<String> companionNames(Player viewer, boolean joining) {
        UUID id = viewer.getUniqueId();
        if (!config.dreamEnabled() || !companionsEnabled() || !active.containsKey(id)) return List.of();
        Collection<UUID> candidates = joining
                ? companions.invitesFor(id, System.currentTimeMillis()) : active.keySet();
        return candidates.stream().filter(active::containsKey).filter(other ->
                        (joining ? companions.eligibility(other, id, maxCompanions())
                                : companions.eligibility(id, other, maxCompanions())).equals("ok"))
                .map(Bukkit::getPlayer).filter(Objects::nonNull).filter(viewer::canSee)
                .map(Player::getName).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /** Offers the current dream to one currently visiting dreamer. */
    public void invite(Player host, String name) {
        if (!companionsEnabled()) { tell(host, "feature_off"); return; }
        if (!config.dreamEnabled()) { needs(host, "dream.enabled"); return; }
        if (!active.containsKey(host.getUniqueId())) {
            tell(host, "companion.not-dreaming");
            return;
        }
        // The target must be online under that exact name, dreaming and visible to the host, and
        // must not have switched off dream invitations in their preferences, which default to on.
        Player target = name == null ? null : Bukkit.getPlayerExact(name);
        if (target == null || !active.containsKey(target.getUniqueId())
                || !host.canSee(target)) {
            tell(host, "companion.target-not-dreaming", "player", name == null ? "?" : name);
            return;
        }
        if (!api.settings().prefs().bool(plugin, target, "dream_invites", true)) {
            tell(host, "invite_muted");
            return;
        }
        // Current time, a 60,000 ms value and the group limit are passed to DreamCompanions. A
        // "pending" result only confirms to the host and sends nothing new; any other result
        // besides "ok" selects an error message named after it.
        String result = companions.invite(host.getUniqueId(), target.getUniqueId(),
                System.currentTimeMillis(), 60_000L, maxCompanions());
        if (result.equals("pending")) {
            tell(host, "companion.invited", "player", target.getName());
            return;
        }
        if (!result.equals("ok")) {
            tell(host, "companion.error-" + result, "player", target.getName(),
                    "max", maxCompanions());
            return;
        }
        tell(host, "companion.invited", "player", target.getName());
        // The invitation is clickable and runs the join command with the host's name.
        api.compat().platform().sendMessage(target, LegacyComponentSerializer.legacySection()
                .deserialize(config.message(target, "companion.invitation",
                        "player", host.getName()))
                .clickEvent(ClickEvent.runCommand("/dream join " + host.getName())));
    }

    /** Accepts an invitation from the named host, or the first open one when no name is given. */
    public void join(Player player, String name) {
        if (!companionsEnabled()) { tell(player, "feature_off"); return; }
        if (!config.dreamEnabled()) { needs(player, "dream.enabled"); return; }
        UUID host;
        long now = System.currentTimeMillis();
        // A given name picks that host; otherwise the first open invitation is used. The host must
        // still be dreaming.
        if (name != null && !name.isBlank()) {
            Player p = Bukkit.getPlayerExact(name);
            host = p == null ? null : p.getUniqueId();
        } else {
            List<UUID> open = companions.invitesFor(player.getUniqueId(), now);
            host = open.isEmpty() ? null : open.getFirst();
        }
        if (host != null && active.containsKey(host)) {
            String result = companions.accept(player.getUniqueId(), host, now,
                    maxCompanions());
            Player hostPlayer = Bukkit.getPlayer(host);
            if (!result.equals("ok")) {
                tell(player, "companion.error-" + result,
                        "player", hostPlayer == null ? "?" : hostPlayer.getName(),
                        "max", maxCompanions());
                return;
            }
            // A joiner who was in the middle of their own nightmare loses its mobs, the started
            // flag and any stall, so their dream clock runs again and their keep can be started
            // again once they are no longer a companion.
            DreamVisit personal = active.get(player.getUniqueId());
            if (personal != null && personal.nightmareStarted && !personal.nightmareDone) {
                retryWave(player);
                for (UUID mobId : List.copyOf(personal.mobs)) {
                    Entity mob = Bukkit.getEntity(mobId);
                    if (mob != null) removeMob(mob);
                }
                personal.mobs.clear();
                personal.nightmareStarted = false;
            }
            // The host's current mobs are shown to the new companion, who could not see them
            // before.
            DreamVisit visit = active.get(host);
            if (visit != null) for (UUID mob : visit.mobs) {
                Entity e = Bukkit.getEntity(mob);
                if (e != null) player.showEntity(plugin, e);
            }
            tell(player, "companion.joined", "player",
                    hostPlayer == null ? "?" : hostPlayer.getName());
            if (hostPlayer != null)
                tell(hostPlayer, "companion.joined-host", "player", player.getName());
            return;
        }
        tell(player, "companion.error-no-invite");
    }

    /** Ends current companion bonds, or declines a pending invitation when there are none. */
    public void leaveShared(Player player) {
        // With no bonds at all, the command declines a pending invitation instead and reports
        // whether there was one.
        if (companions.hostOf(player.getUniqueId()).isEmpty()
                && companions.companionsOf(player.getUniqueId()).isEmpty()) {
            tell(player, companions.decline(player.getUniqueId()) ? "declined" : "companion.none");
            return;
        }
        endBonds(player.getUniqueId());
    }

    private void endBonds(UUID id) {
        if (companions == null) return;
        // Each returned pair is a host and companion; the host's mobs are hidden again from the
        // companion and both sides are told, with "?" for anyone offline.
        for (var bond : companions.leave(id)) {
            UUID host = bond.getKey(); UUID companion = bond.getValue();
            Player c = Bukkit.getPlayer(companion); Player h = Bukkit.getPlayer(host);
            DreamVisit visit = active.get(host);
            if (visit != null && c != null) for (UUID mob : visit.mobs) {
                Entity e = Bukkit.getEntity(mob);
                if (e != null) c.hideEntity(plugin, e);
            }
            if (c != null) tell(c, "companion.ended", "player", h == null ? "?" : h.getName());
            if (h != null) tell(h, "companion.ended", "player", c == null ? "?" : c.getName());
        }
    }

    /**
     * Lists the online host and companions by name, host first.
     */
    public List<String> sharedWith(UUID id) {
        List<String> out = new ArrayList<>();
        companions.hostOf(id).map(Bukkit::getPlayer).ifPresent(h -> out.add(h.getName()));
        for (UUID c : companions.companionsOf(id)) {
            Player p = Bukkit.getPlayer(c); if (p != null) out.add(p.getName());
        }
        return out;
    }

    private File weeklyFile() { return new File(plugin.getDataFolder(), "data/weekly-nightmare.yml"); }

    private void loadWeekly() {
        if (!config.dreamWeeklyEnabled()) { weekly = null; return; }
        loadWeeklyBoard();
    }

    /**
     * Stored times are kept only if the file's week equals the current week; a missing week key
     * reads as Long.MIN_VALUE and never matches, so a new week starts an empty board.
     */
    private void loadWeeklyBoard() {
        long week = WeeklyNightmare.week(System.currentTimeMillis());
        YamlConfiguration yaml = YamlCheck.loadData(weeklyFile().toPath(), plugin.getLogger());
        Map<String, String> rows = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("times");
        if (section != null && yaml.getLong("week", Long.MIN_VALUE) == week)
            for (String id : section.getKeys(false)) rows.put(id, section.getString(id, ""));
        weekly = WeeklyNightmare.Board.decode(week, rows);
    }

    /**
     * The board is written through the core data file writer after creating the data folder; a
     * failure is only logged and the in-memory board is kept.
     */
    private void saveWeekly() {
        if (weekly == null) return;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("week", weekly.week());
        weekly.encode().forEach((id, value) -> yaml.set("times." + id, value));
        try {
            File file = weeklyFile();
            Files.createDirectories(file.getParentFile().toPath());
            api.data().files().write(file.toPath(),
                    yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            plugin.getLogger().warning("Could not save data/weekly-nightmare.yml: " + failure.getMessage());
        }
    }

    /** Returns this week's modifiers, saving the board when it rolls over to a new week. */
    private List<WeeklyNightmare.Modifier> weeklyModifiers() {
        if (!config.dreamWeeklyEnabled() || weekly == null) return List.of();
        long week = WeeklyNightmare.week(System.currentTimeMillis());
        if (weekly.roll(week)) saveWeekly();
        return WeeklyNightmare.modifiers(week, config.dreamWorldSeed(),
                config.dreamWeeklyModifierCount());
    }

    private String modifierNames(Player player, List<WeeklyNightmare.Modifier> modifiers) {
        List<String> names = new ArrayList<>();
        for (WeeklyNightmare.Modifier modifier : modifiers)
            names.add(config.messages().text(player, "weekly.modifier." + modifier.key()));
        return String.join(", ", names);
    }

    /**
     * Only the first clear of the week queues rewards. If queueWeekly reports failure, no time is
     * recorded, so the player's next clear still counts as the first.
     */
    private void finishWeekly(Player player, long millis) {
        if (weekly == null) loadWeeklyBoard();
        if (weekly.roll(WeeklyNightmare.week(System.currentTimeMillis()))) saveWeekly();
        boolean first = !weekly.cleared(player.getUniqueId());
        if (first && !queueWeekly(player)) return;
        boolean best = weekly.record(player.getUniqueId(), player.getName(), millis);
        saveWeekly();
        tell(player, best ? "weekly.record" : "weekly.cleared",
                "time", WeeklyNightmare.format(millis),
                "rank", weekly.rank(player.getUniqueId()), "count", weekly.size());
    }

    /**
     * Entries are parsed like dungeon rewards. The receipt is one per player per week, so a second
     * queue attempt in the same week is ignored by putIfAbsent.
     */
    private boolean queueWeekly(Player player) {
        List<ItemStack> items = new ArrayList<>();
        for (String spec : config.dreamWeeklyRewards()) {
            String[] parts = spec.split(":", 2);
            Material material = Material.matchMaterial(parts[0].trim());
            int amount = parts.length == 2 ? parsePositive(parts[1], 1) : 1;
            if (material != null && !material.isAir() && amount <= material.getMaxStackSize())
                items.add(new ItemStack(material, amount));
        }
        if (items.isEmpty()) return true;
        queueReward(player, "weekly:" + weekly.week() + ":" + player.getUniqueId(), "weekly",
                null, -1, items.toArray(ItemStack[]::new));
        String receipt = "weekly:" + weekly.week() + ":" + player.getUniqueId();
        // True when no rewards were configured, when the reward has already left the queue because
        // crediting succeeded, or when the quest store still holds it as pending; otherwise the
        // reward has no durable record yet.
        return !pendingRewards.containsKey(receipt)
                || quests.pending().stream().anyMatch(r -> r.receipt().equals(receipt));
    }

    public void weekly(Player player) {
        if (!config.dreamWeeklyEnabled()) { tell(player, "feature_off"); return; }
        if (!config.dreamEnabled()) { needs(player, "dream.enabled"); return; }
        // The weekly command needs the realm running and a loaded board; the first two checks only
        // choose a clearer message.
        if (!enabled || !config.dreamWeeklyEnabled() || weekly == null) {
            tell(player, "weekly.disabled");
            return;
        }
        weeklyLines(player).forEach(player::sendMessage);
    }

    public boolean hasKeep() {
        return generator.layout().dungeons().stream()
                .anyMatch(d -> d.type() == DreamLayout.DungeonType.NIGHTMARE_KEEP);
    }

    public List<String> weeklyLines(Player player) {
        // A running realm without a nightmare keep shows that the site is absent before any
        // disabled check.
        if (enabled && !hasKeep()) return List.of(config.message(player, "site_absent"));
        if (!enabled || !config.dreamWeeklyEnabled() || weekly == null)
            return List.of(config.message(player, "weekly.disabled"));
        List<String> lines = new ArrayList<>();
        List<WeeklyNightmare.Modifier> modifiers = weeklyModifiers();
        // Time left is split into whole days and remaining hours: 200,000,000 ms shows 2 days and
        // 55 mod 24 = 7 hours.
        long left = WeeklyNightmare.weekEnd(weekly.week()) - System.currentTimeMillis();
        lines.add(config.message(player, "weekly.header",
                "modifiers", modifierNames(player, modifiers),
                "days", left / WeeklyNightmare.DAY, "hours", left / 3_600_000 % 24));
        // Up to five fastest entries are listed with 1-based ranks, followed by the player's own
        // best time and rank if they have one.
        List<WeeklyNightmare.Entry> top = weekly.top(5);
        if (top.isEmpty()) lines.add(config.message(player, "weekly.empty"));
        for (int i = 0; i < top.size(); i++)
            lines.add(config.message(player, "weekly.row", "rank", i + 1,
                    "player", top.get(i).name(),
                    "time", WeeklyNightmare.format(top.get(i).millis())));
        OptionalLong own = weekly.best(player.getUniqueId());
        if (own.isPresent()) lines.add(config.message(player, "weekly.own",
                "time", WeeklyNightmare.format(own.getAsLong()),
                "rank", weekly.rank(player.getUniqueId())));
        else lines.add(config.message(player, "weekly.own-none"));
        return lines;
    }

    private void tell(Player player, String key, Object... args) {
        player.sendMessage(config.message(player, key, args));
    }

    private void needs(Player player, String path) {
        player.sendMessage(config.needs(player, path));
    }

    /**
     * Sends each dungeon's localized name and entry coordinates.
     */
    private void showDungeons(Player player) {
        for (DreamLayout.Dungeon dungeon : generator.layout().dungeons())
            tell(player, "dream.dungeon_direction", "name", config.messages().text(player,
                    "dream.name_" + dungeon.type().name().toLowerCase(Locale.ROOT)),
                    "x", dungeon.entry().x(), "y", dungeon.entry().y(), "z", dungeon.entry().z());
    }

    public void shutdown() { shutdown(true); }

    /**
     * Naps end and the realm is marked disabled before visits are cleaned up; every tagged mob
     * left in the world is then removed, chunk tickets dropped and the world released. With
     * closeRewards false the pouch and queued rewards stay, so tick keeps retrying them while the
     * realm is off.
     */
    private void shutdown(boolean closeRewards) {
        for (UUID id : List.copyOf(naps.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) stopNap(player);
        }
        naps.clear();
        enabled = false;
        for (UUID id : active.keySet().toArray(UUID[]::new)) cleanup(id, true);
        pendingEntries.clear();
        World loadedWorld = world == null ? null : world.world();
        if (loadedWorld != null) {
            for (Entity entity : loadedWorld.getEntities()) if (isDreamMob(entity)) removeMob(entity);
            loadedWorld.removePluginChunkTickets(plugin);
        }
        api.worldGenerator().worlds().release(plugin);
        active.clear();
        world = null;
        if (closeRewards) {
            pendingRewards.clear();
            pouch = null;
        }
    }

    /** Re-applies the world policy, or enables or shuts down the realm as configured. */
    public void reload() {
        // A realm disabled in config shuts down but keeps rewards; a realm not running is started
        // by enable, which re-adds stored pending rewards under the same keys.
        if (!config.dreamEnabled()) { shutdown(false); return; }
        if (!enabled || world == null) { enable(); return; }
        if (!generator.matchesConfiguration(config.dreamWorldSeed(),
                config.dreamDecorationDensity(), config.dreamAmbientLight(),
                config.dreamSkyIslandDensity(), config.dreamNaturalAccentDensity(),
                config.dreamNaturalObjectDensity(), config.dreamDungeonsEnabled()))
            plugin.getLogger().warning("Dream world seed/decoration changes require a server restart; "
                    + "active geometry remains unchanged.");
        try {
            // A reload only swaps the policy and world settings through the core, and a rejection
            // keeps the old ones. The weekly board is reloaded when weekly runs are off or no
            // board is loaded, so an existing board keeps its in-memory times.
            world = api.worldGenerator().worlds().reconfigure(plugin, worldSpec());
            if (!config.dreamWeeklyEnabled() || weekly == null) loadWeekly();
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Dream Realm policy reload rejected; existing "
                    + "Core policy remains active: " + failure.getMessage());
        }
    }

    /**
     * Callbacks the core invokes for dream visits, linking its visit lifecycle to the local state
     * above.
     */
    private final class DreamHooks implements VisitHooks {
        @Override public void arrived(Player player, Visit visit) {
            // An arrival without a matching request, such as one dropped by the ten-second
            // timeout, is sent straight back. The visit is put in active before the sleep session
            // starts, so if that fails the exit's cleanup still finds and removes it.
            PendingEntry request = pendingEntries.remove(player.getUniqueId());
            if (request == null) { api.worldGenerator().worlds().visits().exit(player,
                    ExitReason.PLUGIN); return; }
            String sessionId = stableSessionId(player.getUniqueId(), visit.startedAt(), visit.worldId());
            DreamVisit state = new DreamVisit(sessionId, visit.worldId(),
                    System.currentTimeMillis() + request.duration, request.bed);
            active.put(player.getUniqueId(), state);
            if (!sleep.startDream(player, System.currentTimeMillis(), request.quality)) {
                api.worldGenerator().worlds().visits().exit(player, ExitReason.PLUGIN);
                return;
            }
            // The shown minutes are at least 1: 90,000 ms shows 1.
            state.timeBar = new DreamTimeBar(player, request.duration);
            updateTimeBar(player, state, request.duration);
            tell(player, "dream.entered", "minutes", Math.max(1L, request.duration / 60_000L));
            if (questAvailable(player)
                    && !quests.progress(player.getUniqueId()).finished()) showQuest(player);
            tell(player, "dream_navigation");
        }

        @Override public void leaving(Player player, Visit visit, ExitReason reason) {
            // Local state is cleaned up even if stopping the sleep session throws.
            try { sleep.stop(player, true); } finally { cleanup(player.getUniqueId(), false); }
        }

        @Override public Location respawn(Player player, Visit visit) {
            // Respawns go to the centre of the layout's safe spawn block, or null when there is no
            // world or spawn.
            return generator.layout().safeSpawn() == null || world == null
                    ? null : blockLocation(world.world(), generator.layout().safeSpawn());
        }
    }

    private record Nap(Location origin, Location bed, Pose pose,
            boolean fixed, boolean sleepingIgnored) {}
    /**
     * occupied is the bed the player was sleeping in when the request was made, or null; with rest
     * and wakeFully it lets resumeRefusedBed put them back.
     */
    private record PendingEntry(long requestedAt, long duration, Location bed, double quality,
            Location occupied, SleepSession rest, boolean wakeFully) {}
    private record PendingReward(UUID player, String claimId, String dungeon,
            ItemStack[] items, DreamQuestStore.Earned earned) {
        /**
         * The session id is everything before the last colon: "abc:cloud-1" gives "abc". An id
         * with no colon, or one at the start, is returned whole.
         */
        String sessionId() {
            int split = claimId.lastIndexOf(':');
            return split <= 0 ? claimId : claimId.substring(0, split);
        }
    }

    /**
     * Mutable per-visit state, compared by identity in towerAllowed. deadline is epoch
     * milliseconds and can grow in retryWave; stalledAt is zero while waves run; progress counts
     * puzzle steps per dungeon id; claimed, announced and warned make each payout, hint and
     * warning happen once per visit.
     */
    private final class DreamVisit {
        final String sessionId, worldId;
        long deadline, stalledAt;
        int spawnAttempts;
        final Location bed;
        DreamTimeBar timeBar;
        /**
         * Each visit has its own tower transfer state, which cleanup cancels.
         */
        final TowerTransfer tower = new TowerTransfer(api.compat().platform(), api.compat().gameplay());
        final Map<String, Integer> progress = new HashMap<>();
        final Set<String> claimed = new HashSet<>(), announced = new HashSet<>();
        final Set<Integer> warned = new HashSet<>();
        final Set<UUID> mobs = new HashSet<>(), projectiles = new HashSet<>();
        List<WeeklyNightmare.Modifier> modifiers = List.of();
        long nextHud, nextSpawnRetry, nightmareStartedAt;
        /**
         * nightmareWave is the 1-based number of the current wave once beginWave has run;
         * waveSpawned and waveKills count against waveExpected for that wave.
         */
        int nightmareWave, waveExpected, waveSpawned, waveKills;
        boolean nightmareStarted, nightmareDone;
        DreamVisit(String sessionId, String worldId, long deadline, Location bed) {
            this.sessionId = sessionId; this.worldId = worldId; this.deadline = deadline;
            this.bed = bed;
        }
    }

    /** Any damage to a napping player ends the nap. */
    public void onNapDamage(EntityDamageEvent event) {
        // Any damage to a player ends their nap; stopNap does nothing for players who are not
        // napping.
        if (event.getEntity() instanceof Player player) stopNap(player);
    }

    public void onNapTeleport(PlayerTeleportEvent event) { stopNap(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNapSneak(PlayerToggleSneakEvent event) {
        // Starting to sneak leaves the nap.
        if (event.isSneaking()) stopNap(event.getPlayer());
    }

    /**
     * Returns true only when a nap was ended, which lets wake and enter tell a nap apart from a
     * dream. The saved sleeping-ignored flag is restored before waking so the player counts toward
     * sleeping again.
     */
    private boolean stopNap(Player player) {
        Nap nap = naps.remove(player.getUniqueId());
        if (nap == null) return false;
        player.setSleepingIgnored(nap.sleepingIgnored);
        if (player.isSleeping()) player.wakeup(false);
        sleep.stop(player, true);
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        // Dream mobs never catch fire, whatever the source.
        if (isDreamMob(event.getEntity())) event.setCancelled(true);
    }
}
