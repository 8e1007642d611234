/*
 * Puts fatigued players into short "microsleep" episodes in which they watch from a fixed camera
 * while an armor-stand body stands in for them, then restores them. Each tick, tick() re-locks
 * active sleepers onto their camera, ends expired or broken sessions and advances pending
 * warnings; it then rolls new episodes, either starting them at once or first opening a timed
 * nodding-off warning. Live sessions sit in in-memory maps, while an encoded snapshot in the
 * player's persistent data survives restarts and is replayed by restoreAfterCrash. Recovery grace
 * and cooldown timestamps keep episodes from chaining back to back.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.schedule.TaskGroup;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.ui.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class MicrosleepService {
    /**
     * Key stored through core.setNbt on the body stand, holding the owner's UUID; isOrphan and
     * handleManipulate find tagged stands that no live session maps.
     */
    public static final String TAG_PLACEHOLDER = "insomnia_placeholder_owner";
    /**
     * Key stored on the camera stand in the same way, so leftover cameras are also recognisable as
     * orphans.
     */
    public static final String TAG_CAMERA = "insomnia_camera_owner";
    /**
     * The six slots locked against adding and removing on every body stand, so players can't take
     * or place gear on it.
     */
    private static final List<EquipmentSlot> BODY_SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.HAND, EquipmentSlot.OFF_HAND);
    /**
     * Ticks between spawning the body and sending the mirrored equipment to viewers.
     */
    private static final long MIRROR_DELAY_TICKS = 2L;
    /**
     * Holds the encoded Snapshot while a session is live; its presence also blocks new episodes
     * until the snapshot is cleared.
     */
    static final NamespacedKey SESSION_KEY = new NamespacedKey("vystorminsomnia", "microsleep_session");
    /**
     * Epoch-millisecond deadline of the post-recovery grace, read by recoveryRemaining.
     */
    static final NamespacedKey GRACE_KEY =
            new NamespacedKey("vystorminsomnia", "microsleep_recovery_until");
    /**
     * Last snapshot string that granted a grace, so the same stored session never grants it twice.
     */
    private static final NamespacedKey RECOVERED_KEY =
            new NamespacedKey("vystorminsomnia", "microsleep_recovered_token");
    /**
     * Set by disconnect so the next restoreAfterCrash grants a grace even though no snapshot
     * remains.
     */
    private static final NamespacedKey PENDING_GRACE_KEY =
            new NamespacedKey("vystorminsomnia", "microsleep_pending_grace");

    /** Milliseconds left of the post-recovery grace in which no new episode may start. */
    public static long recoveryRemaining(Player player, long now) {
        // Example: until 100000 and now 95000 give 5000; once now passes until, the max clamps the
        // result to 0.
        Long until = player.getPersistentDataContainer().get(GRACE_KEY, PersistentDataType.LONG);
        return until == null ? 0L : Math.max(0L, until - now);
    }

    /** Ends an active session on disconnect and flags a recovery grace for the next join. */
    public void disconnect(Player player) {
        nextCheck.remove(player.getUniqueId());
        warnings.remove(player.getUniqueId());
        if (!isActive(player.getUniqueId())) return;
        player.getPersistentDataContainer().set(PENDING_GRACE_KEY, PersistentDataType.BYTE, (byte) 1);
        end(player, true);
    }

    /**
     * A grace is granted when disconnect left the pending flag, or when a non-null snapshot token
     * differs from the last recovered one. With a null token and no flag nothing happens. The
     * deadline is now plus the configured grace, and the chat message reports it in whole seconds,
     * so 7500 ms shows as 7.
     */
    private void recoveryGrace(Player player, String token) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        String previous = pdc.get(RECOVERED_KEY, PersistentDataType.STRING);
        boolean pending = pdc.has(PENDING_GRACE_KEY, PersistentDataType.BYTE);
        if (pending || (token != null && !token.equals(previous))) {
            pdc.set(GRACE_KEY, PersistentDataType.LONG,
                    System.currentTimeMillis() + config.microsleepRecoveryGraceMillis());
            if (token != null) pdc.set(RECOVERED_KEY, PersistentDataType.STRING, token);
            pdc.remove(PENDING_GRACE_KEY);
            player.sendMessage(config.message(player, "microsleep_recovered", "seconds",
                    config.microsleepRecoveryGraceMillis() / 1000L));
        }
    }

    /**
     * Live episode state: the game mode, location and flight flags to restore, the two spawned
     * stands, and the epoch-millisecond end time.
     */
    private record Session(UUID playerId, GameMode gameMode, Location location, boolean allowFlight, boolean flying,
            ArmorStand body, ArmorStand camera, long endsAt) {}

    private final JavaPlugin plugin;
    private final InsomniaConfig config;
    private final CoreBridge core;
    private final FatigueService fatigue;
    private final SleepService sleep;
    private final ActivityService activity;
    private final VisibilityLocks visibility;
    private final Random random = new Random();
    /**
     * Sleeper UUID to session; a player is "active" exactly while an entry exists here.
     */
    private final Map<UUID, Session> active = new HashMap<>();
    /**
     * Body stand UUID to sleeper UUID, used to route damage and manipulation on a body back to its
     * owner.
     */
    private final Map<UUID, UUID> bodyOwners = new HashMap<>();
    /**
     * Earliest time each player may be rolled again; entries are dropped on disconnect and
     * shutdown.
     */
    private final Map<UUID, Long> nextCheck = new HashMap<>();
    /**
     * Schedules a runnable after a number of ticks; used only for the delayed equipment mirror.
     */
    private final BiConsumer<Runnable, Long> later;
    /**
     * Non-null only when built through the public constructor; closed by shutdown.
     */
    private TaskGroup tasks;

    public MicrosleepService(JavaPlugin plugin, InsomniaConfig config, CoreBridge core,
                             FatigueService fatigue, SleepService sleep, ActivityService activity,
                             VisibilityLocks visibility) {
        // Creates a task group named "microsleep" through the core API and hands it down so it can
        // be both used and closed.
        this(plugin, config, core, fatigue, sleep, activity, visibility,
                core.api().tasks().of(plugin, "microsleep"));
    }

    private MicrosleepService(JavaPlugin plugin, InsomniaConfig config, CoreBridge core,
                              FatigueService fatigue, SleepService sleep, ActivityService activity,
                              VisibilityLocks visibility, TaskGroup tasks) {
        // Adapts the task group to the tick-delay callback, then keeps the group itself so
        // shutdown can close it.
        this(plugin, config, core, fatigue, sleep, activity, visibility,
                (task, ticks) -> tasks.later(ticks, task));
        this.tasks = tasks;
    }

    /**
     * Takes the scheduler directly, leaving tasks null; shutdown then has no group to close.
     */
    MicrosleepService(JavaPlugin plugin, InsomniaConfig config, CoreBridge core,
                      FatigueService fatigue, SleepService sleep, ActivityService activity,
                      VisibilityLocks visibility, BiConsumer<Runnable, Long> later) {
        this.plugin = plugin;
        this.config = config;
        this.core = core;
        this.fatigue = fatigue;
        this.sleep = sleep;
        this.activity = activity;
        this.visibility = visibility;
        this.later = later;
    }

    public boolean isActive(UUID player) { return active.containsKey(player); }

    /**
     * Bodies are looked up in bodyOwners, while cameras are found by scanning the live sessions,
     * since cameras have no map of their own.
     */
    public boolean ownsEntity(UUID entity) {
        if (bodyOwners.containsKey(entity)) return true;
        for (Session session : active.values()) {
            if (session.camera().getUniqueId().equals(entity)) return true;
        }
        return false;
    }

    /** A stand or marker carrying our tag that no live session owns. */
    public boolean isOrphan(Entity entity) {
        if (ownsEntity(entity.getUniqueId())) return false;
        return core.getNbt(entity, TAG_PLACEHOLDER) != null || core.getNbt(entity, TAG_CAMERA) != null;
    }

    /** Re-asserts active episodes and rolls new ones. */
    public void tick(long now) {
        // Iterates over a copy because end and remove change the active map during the loop.
        for (Session session : active.values().toArray(Session[]::new)) {
            Player player = Bukkit.getPlayer(session.playerId());
            // An offline sleeper is not restored here; only the stands and map entries are
            // dropped, and the stored snapshot stays in the player's data.
            if (player == null || !player.isOnline()) {
                removeEntities(session);
                active.remove(session.playerId());
                nextCheck.remove(session.playerId());
                continue;
            }
            // A session also ends early when either stand has vanished, returning the player to
            // the stored position.
            if (now >= session.endsAt() || !session.body().isValid() || !session.camera().isValid()) {
                end(player, true);
                continue;
            }
            if (player.getSpectatorTarget() == null
                    || !player.getSpectatorTarget().getUniqueId().equals(session.camera().getUniqueId())) {
                player.setSpectatorTarget(session.camera());
            }
        }
        tickWarnings(now);

        // Disabling microsleep stops new rolls only; existing sessions and warnings above still
        // run to completion.
        if (!config.microsleepEnabled()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            // Every check below before the nextCheck update skips the player without consuming the
            // check interval, so ineligible players are re-tested on the next tick.
            if (active.containsKey(uuid) || sleep.isSleeping(uuid) || player.isDead()) continue;
            if (now < nextCheck.getOrDefault(uuid, 0L)) continue;
            if (away.test(uuid)) continue;
            GameMode mode = player.getGameMode();
            if (mode != GameMode.SURVIVAL && mode != GameMode.ADVENTURE) continue;
            if (!fatigue.ready(uuid)) continue;
            PlayerFatigueState state = fatigue.require(uuid);
            if (state.fatigue() < config.microsleepMinFatigue()) continue;
            if (now - state.lastMicrosleepEpochMillis() < config.microsleepCooldownMillis()) continue;
            if (recoveryRemaining(player, now) > 0L) continue;
            if (player.getPersistentDataContainer().has(SESSION_KEY, org.bukkit.persistence.PersistentDataType.STRING)) {
                continue;
            }
            // The interval is consumed before the roll, so a failed roll still waits the full
            // interval. Example: with a 30000 ms interval and chance 0.1, a roll of 0.05 proceeds,
            // while 0.4 waits until now + 30000.
            nextCheck.put(uuid, now + config.microsleepCheckMillis());
            if (random.nextDouble() > config.microsleepChance()) continue;
            if (config.microsleepUnannounced()) {
                start(player, now);
                continue;
            }
            // Announced mode: a successful roll opens a warning instead of starting the episode.
            boolean combat = activity != null && activity.inCombat(uuid, now);
            // The effect budget can veto the warning based on stage, open containers and combat.
            if (budget != null) {
                if (budget.verdict(uuid, now, state.insomniaStage(), budget.containerOpen(uuid), combat)
                        != EffectRules.Verdict.OK) continue;
            }
            if (!config.hallucinationEffectEnabled(Effect.NODDING_OFF.id())) continue;
            if (state.stimulantUntilEpochMillis() > now) continue;
            if (!warn(player, now, false)) continue;
            // Budget and history are recorded only after warn actually opened a warning.
            if (budget != null) budget.record(uuid, now, Effect.NODDING_OFF, state.insomniaStage());
            fatigue.markHistory(uuid, now, HallucinationService.marker(
                    Effect.NODDING_OFF.id(), state.insomniaStage(), state.fatigue(), state.sleepDebt()));
        }
    }

    /// How long a nodding-off warning waits for input before the episode lands.
    public static final long WARNING_MILLIS = 5_000L;

    /**
     * inputAt is the player's last input time when the warning opened; any later input time averts
     * it.
     */
    record Warning(long startedAt, long deadline, boolean blinkOnly, long inputAt) {}

    private final Map<UUID, Warning> warnings = new HashMap<>();
    private EffectBudget budget;
    /**
     * Defaults to never calm until connect supplies a real predicate.
     */
    private java.util.function.Predicate<Player> calmVisuals = p -> false;

    /// Wires the shared effect budget and the predicate that suppresses the blink for
    /// players who asked for calm visuals.
    public void connect(EffectBudget budget, java.util.function.Predicate<Player> calmVisuals) {
        this.budget = budget;
        this.calmVisuals = calmVisuals;
    }

    /// Players for whom this holds are neither rolled nor kept in a pending warning.
    private java.util.function.Predicate<UUID> away = id -> false;

    public void awayWhen(java.util.function.Predicate<UUID> away) { this.away = away; }

    public boolean warning(UUID player) { return warnings.containsKey(player); }

    /// Opens a nodding-off warning unless the player is already in an episode or warning,
    /// sleeping, dead, or the world denies the flow. Returns whether a warning was opened.
    public boolean warn(Player player, long now, boolean blinkOnly) {
        UUID uuid = player.getUniqueId();
        if (active.containsKey(uuid) || warnings.containsKey(uuid)
                || sleep.isSleeping(uuid) || player.isDead()) return false;
        if (config.denied(InsomniaFlags.Key.MICROSLEEP, player)) return false;
        if (config.denied(InsomniaFlags.Key.HALLUCINATIONS, player)) return false;
        // Without an activity service the baseline is 0, and tickWarnings then reuses this stored
        // value, so input can never avert the warning.
        long input = activity == null ? 0L : activity.lastInputAt(uuid);
        // Example: opened at now 10000, the warning falls due at 15000.
        warnings.put(uuid, new Warning(now, now + WARNING_MILLIS, blinkOnly, input));
        actionBar(player, "nodding_off.warning");
        SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                config.cue("yawn"), SoundCategory.PLAYERS, SoundCues.DEFAULTS.get("yawn").key());
        return true;
    }

    enum WarningStep { WAIT, AVERTED, DUE }

    /// Any input since the warning opened, or being busy, averts it; otherwise it waits
    /// until the deadline and then falls due.
    static WarningStep step(Warning warning, long now, long lastInputAt, boolean busy) {
        // Input strictly after the baseline averts, regardless of the deadline. Example: inputAt
        // 10000 and lastInputAt 12000 give AVERTED; with no new input at now 14000 it stays WAIT,
        // and at 15000 it becomes DUE.
        if (lastInputAt > warning.inputAt() || busy) return WarningStep.AVERTED;
        return now >= warning.deadline() ? WarningStep.DUE : WarningStep.WAIT;
    }

    private void tickWarnings(long now) {
        if (warnings.isEmpty()) return;
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (UUID uuid : warnings.keySet().toArray(UUID[]::new)) {
            Warning warning = warnings.get(uuid);
            Player player = Bukkit.getPlayer(uuid);
            // Warnings of players who left, died, fell asleep or are away are dropped with no
            // message and no episode.
            if (player == null || !player.isOnline() || player.isDead()
                    || sleep.isSleeping(uuid) || away.test(uuid)) {
                warnings.remove(uuid);
                continue;
            }
            long input = activity == null ? warning.inputAt() : activity.lastInputAt(uuid);
            boolean busy = budget != null && budget.busyNow(uuid, now);
            WarningStep step = step(warning, now, input, busy);
            if (step == WarningStep.WAIT) continue;
            // Removed before any outcome, so each warning resolves at most once.
            warnings.remove(uuid);
            // The world may have denied the flow during the warning; then nothing lands.
            if (config.denied(InsomniaFlags.Key.MICROSLEEP, player)) continue;
            if (config.denied(InsomniaFlags.Key.HALLUCINATIONS, player)) continue;
            if (step == WarningStep.AVERTED) {
                actionBar(player, "nodding_off.averted");
                SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                        config.cue("nodding_off_averted"), SoundCategory.PLAYERS, null);
                // Record the averted episode in the fatigue history.
                if (fatigue.ready(uuid) && fatigue.state(uuid).isPresent()) {
                    fatigue.markHistory(uuid, now, HallucinationService.marker(
                            "nodding_off_averted", fatigue.stage(uuid), fatigue.fatigue(uuid),
                            fatigue.sleepDebt(uuid)));
                }
                continue;
            }
            if (warning.blinkOnly()) {
                // A blink-only warning just darkens the screen briefly, unless visuals are calmed.
                if (!calmVisuals.test(player)) blink.accept(player);
                continue;
            }
            // No episode starts while the player is in combat.
            if (activity != null && activity.inCombat(uuid, now)) continue;
            // start re-checks its own conditions and may still refuse, in which case the warning
            // ends with nothing happening.
            start(player, now);
        }
    }

    /// A one-second darkness pulse.
    Consumer<Player> blink = player -> player.addPotionEffect(
            new PotionEffect(PotionEffectType.DARKNESS, 20, 0, false, false, false));

    private void actionBar(Player player, String key) {
        Messages texts = config.messages();
        // With no message bundle loaded, the action bar is skipped entirely.
        if (texts == null) return;
        try {
            core.api().compat().platform().sendActionBar(player, texts.component(player, key));
        } catch (RuntimeException | LinkageError failure) {
            // Falls back to a chat message when the platform action bar call fails at runtime or
            // is not linkable.
            player.sendMessage(config.message(player, key));
        }
    }

    /**
     * Starts an episode now and returns whether it started. Only survival and adventure are
     * accepted, which also keeps Snapshot's constructor check from failing later in this method.
     */
    public boolean start(Player player, long now) {
        UUID uuid = player.getUniqueId();
        if (active.containsKey(uuid) || sleep.isSleeping(uuid)) return false;
        GameMode mode = player.getGameMode();
        if (mode != GameMode.SURVIVAL && mode != GameMode.ADVENTURE) return false;
        if (!safeToDozeOff(player, now)) return false;
        if (recoveryRemaining(player, now) > 0L) return false;
        if (player.getPersistentDataContainer().has(SESSION_KEY,
                org.bukkit.persistence.PersistentDataType.STRING)) return false;
        if (config.denied(InsomniaFlags.Key.MICROSLEEP, player)) return false;

        Location origin = player.getLocation().clone();
        // Visible, gravity-free stand at the player's spot; it is non-persistent, so it is not
        // saved with the chunk, and its slots are locked both ways.
        ArmorStand body = player.getWorld().spawn(origin, ArmorStand.class, stand -> {
            stand.setGravity(false);
            stand.setArms(true);
            stand.setBasePlate(false);
            stand.setInvulnerable(false);
            stand.setCanPickupItems(false);
            stand.setPersistent(false);
            for (EquipmentSlot slot : BODY_SLOTS) {
                stand.addEquipmentLock(slot, ArmorStand.LockType.ADDING_OR_CHANGING);
                stand.addEquipmentLock(slot, ArmorStand.LockType.REMOVING_OR_CHANGING);
            }
        });
        core.setNbt(body, TAG_PLACEHOLDER, uuid.toString());

        // Invisible, invulnerable marker 1.35 blocks above the origin that serves as the sleeper's
        // viewpoint.
        ArmorStand camera = player.getWorld().spawn(origin.clone().add(0.0D, 1.35D, 0.0D),
                ArmorStand.class, stand -> {
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setMarker(true);
            stand.setInvulnerable(true);
            stand.setPersistent(false);
        });
        core.setNbt(camera, TAG_CAMERA, uuid.toString());

        // Duration is clamped to at least one second and max to at least min. Example: min 3 and
        // max 8 draw from 3 to 8 inclusive, so 5 seconds gives endsAt = now + 5000.
        int min = Math.max(1, config.microsleepMinSeconds());
        int max = Math.max(min, config.microsleepMaxSeconds());
        int seconds = min == max ? min : random.nextInt(min, max + 1);
        Session session = new Session(uuid, mode, origin, player.getAllowFlight(), player.isFlying(),
                body, camera, now + seconds * 1000L);
        active.put(uuid, session);
        bodyOwners.put(body.getUniqueId(), uuid);
        // Stamping the episode time starts the cooldown that tick checks before the next roll.
        fatigue.require(uuid).lastMicrosleepEpochMillis(now);

        Messages texts = config.messages();
        try {
            core.api().compat().platform()
                    .sendActionBar(player, LegacyComponentSerializer.legacySection()
                            .deserialize(texts == null ? config.message(player, "microsleep")
                            : texts.text(player, "microsleep")));
        } catch (RuntimeException | LinkageError failure) {
            player.sendMessage(config.message(player, "microsleep"));
        }
        // The snapshot is written before the switch to spectator, so a crash after that point
        // still leaves restoreAfterCrash something to replay.
        player.getPersistentDataContainer().set(SESSION_KEY,
                org.bukkit.persistence.PersistentDataType.STRING, Snapshot.of(session).encode());

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(uuid)) continue;
            visibility.hide(other, player);
        }
        player.setGameMode(GameMode.SPECTATOR);
        player.setSpectatorTarget(camera);
        // Mirror the sleeper's equipment onto the body after a short delay.
        Map<EquipmentSlot, org.bukkit.inventory.ItemStack> visual = visualEquipment(player);
        // The mirror runs after a short delay and only paints the equipment for viewers; the stand
        // itself stays empty.
        later.accept(() -> mirrorEquipment(uuid, body, visual), MIRROR_DELAY_TICKS);
        return true;
    }

    boolean safeToDozeOff(Player player, long now) {
        if (player.isDead() || player.isInsideVehicle() || player.isGliding()) return false;
        // Lava is checked through the core compat layer rather than directly on the player.
        if (player.isInWater() || core.api().compat().gameplay().isInLava(player)) return false;
        if (!player.isOnGround()) return false;
        return activity == null || !activity.inCombat(player.getUniqueId(), now);
    }

    public void handleTeleport(PlayerTeleportEvent event) {
        Session session = active.get(event.getPlayer().getUniqueId());
        if (session == null) return;
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.SPECTATE) {
            Location to = event.getTo();
            Location camera = session.camera().getLocation();
            // Spectate teleports are allowed only to the player's own camera: same world and
            // within 2 blocks, since distanceSquared 4 corresponds to a distance of 2. Anything
            // else is cancelled.
            boolean ownCamera = to != null && camera.getWorld() != null
                    && camera.getWorld().equals(to.getWorld()) && camera.distanceSquared(to) <= 4.0D;
            if (!ownCamera) event.setCancelled(true);
            return;
        }
        // Any other teleport ends the session without moving the player back, so the teleport's
        // destination stands.
        end(event.getPlayer(), false);
    }

    /**
     * Copies the worn and held items at start time, so later inventory changes don't alter what
     * viewers see on the body.
     */
    private Map<EquipmentSlot, org.bukkit.inventory.ItemStack> visualEquipment(Player player) {
        Map<EquipmentSlot, org.bukkit.inventory.ItemStack> items =
                new java.util.EnumMap<>(EquipmentSlot.class);
        org.bukkit.inventory.PlayerInventory inventory = player.getInventory();
        items.put(EquipmentSlot.HEAD, copy(inventory.getHelmet()));
        items.put(EquipmentSlot.CHEST, copy(inventory.getChestplate()));
        items.put(EquipmentSlot.LEGS, copy(inventory.getLeggings()));
        items.put(EquipmentSlot.FEET, copy(inventory.getBoots()));
        items.put(EquipmentSlot.HAND, copy(inventory.getItemInMainHand()));
        items.put(EquipmentSlot.OFF_HAND, copy(inventory.getItemInOffHand()));
        return items;
    }

    private org.bukkit.inventory.ItemStack copy(org.bukkit.inventory.ItemStack item) {
        // Null and empty stacks become null; mirrorEquipment later strips these so that only real
        // items are sent.
        return item == null || core.api().compat().gameplay().isEmpty(item) ? null : item.clone();
    }

    private void mirrorEquipment(UUID owner, ArmorStand body,
                                 Map<EquipmentSlot, org.bukkit.inventory.ItemStack> items) {
        Session session = active.get(owner);
        // The identity check makes a delayed task from an earlier session, whose body differs, do
        // nothing.
        if (session == null || session.body() != body || !body.isValid()) return;
        items.values().removeIf(Objects::isNull);
        if (items.isEmpty()) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(owner) || !viewer.getWorld().equals(body.getWorld())) {
                continue;
            }
            // Sends only a client-side equipment change to viewers in the body's world; the owner
            // is skipped because they see from the camera.
            viewer.sendEquipmentChange(body, items);
        }
    }

    /// Returns true if the event concerned one of our entities.
    public boolean handleManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand stand = event.getRightClicked();
        // Tagged stands count even when no session maps them, so orphans also can't be
        // manipulated.
        if (!bodyOwners.containsKey(stand.getUniqueId())
                && core.getNbt(stand, TAG_PLACEHOLDER) == null) return false;
        event.setCancelled(true);
        return true;
    }

    /// Cancels damage to our entities and passes damage to a body on to its owner.
    /// Returns true if the entity was ours.
    public boolean handlePlaceholderDamage(EntityDamageEvent event) {
        UUID ownerId = bodyOwners.get(event.getEntity().getUniqueId());
        if (ownerId == null) {
            if (!isOrphan(event.getEntity())) return false;
            event.setCancelled(true);
            // An orphaned stand or marker is removed on its first hit.
            event.getEntity().remove();
            return true;
        }
        event.setCancelled(true);
        Player owner = Bukkit.getPlayer(ownerId);
        if (owner == null || !owner.isOnline()) return true;
        // Final damage is clamped at zero; only a positive amount is forwarded.
        double damage = Math.max(0.0D, event.getFinalDamage());
        // End the session before passing the damage on.
        end(owner, true);
        // Forward the damage to the owner, attributed to the attacker when there is one.
        if (damage > 0.0D) {
            if (event instanceof EntityDamageByEntityEvent byEntity) {
                owner.damage(damage, byEntity.getDamager());
            } else {
                owner.damage(damage);
            }
        }
        return true;
    }

    /// Keeps an active sleeper locked onto their camera.
    public void enforce(Player player) {
        // Same re-lock that tick performs, for calls made between ticks.
        Session session = active.get(player.getUniqueId());
        if (session == null) return;
        Entity target = player.getSpectatorTarget();
        if (target == null || !target.getUniqueId().equals(session.camera().getUniqueId())) {
            player.setSpectatorTarget(session.camera());
        }
    }

    public void end(Player player, boolean restorePosition) {
        // Removing first makes repeated or nested calls return at once.
        Session session = active.remove(player.getUniqueId());
        if (session == null) return;
        // On failure the stored session stays, so recovery is retried on the next join.
        try {
            // Returning here still runs the finally block, so the stands are removed even for an
            // offline player.
            if (!player.isOnline()) return;
            // The snapshot is cleared only when restore reports success; otherwise it stays for
            // restoreAfterCrash.
            if (restore(player, Snapshot.of(session), restorePosition)) {
                player.getPersistentDataContainer().remove(SESSION_KEY);
            }
            for (Player other : Bukkit.getOnlinePlayers()) visibility.show(other, player);
        } catch (RuntimeException failure) {
            core.high("Microsleep recovery deferred for " + player.getName() + ": "
                    + failure.getMessage());
            return;
        } finally {
            // The stands are removed on every path, including after a deferred recovery.
            removeEntities(session);
        }
    }

    private boolean restore(Player player, Snapshot snapshot, boolean position) {
        // The target is cleared first; a failure here is ignored so the game mode is still
        // restored.
        try { player.setSpectatorTarget(null); } catch (RuntimeException ignored) {}
        player.setGameMode(snapshot.gameMode());
        player.setAllowFlight(snapshot.allowFlight());
        // setFlying is only called when flight is allowed, because Bukkit rejects flying without
        // it.
        if (snapshot.allowFlight()) player.setFlying(snapshot.flying());
        // Without a position restore, success is reported once mode and flight are back.
        if (!position) return true;
        World world = Bukkit.getWorld(snapshot.world());
        if (world == null) {
            core.high("Microsleep return world unavailable for " + player.getName()
                    + "; recovery snapshot retained");
            return false;
        }
        // Success depends on the teleport result, so a refused teleport keeps the snapshot.
        return player.teleport(new Location(world, snapshot.x(), snapshot.y(), snapshot.z(),
                snapshot.yaw(), snapshot.pitch()));
    }

    /**
     * Replays a stored snapshot when no live session exists for the player, and returns whether
     * any stored session was found. The grace check runs before the null test, so a pending flag
     * from disconnect is honoured even without a snapshot.
     */
    public boolean restoreAfterCrash(Player player) {
        if (active.containsKey(player.getUniqueId())) return false;
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        String raw = pdc.get(SESSION_KEY, PersistentDataType.STRING);
        recoveryGrace(player, raw);
        if (raw == null) return false;
        Snapshot snapshot = Snapshot.decode(raw);
        try {
            if (snapshot == null) {
                // An undecodable snapshot can't give the old mode or place back, so a spectator is
                // forced to survival without flight, and the key is dropped so this doesn't
                // repeat.
                try { player.setSpectatorTarget(null); } catch (RuntimeException ignored) {}
                if (player.getGameMode() == GameMode.SPECTATOR) {
                    player.setGameMode(GameMode.SURVIVAL);
                    player.setAllowFlight(false);
                }
                pdc.remove(SESSION_KEY);
                core.high("Corrupt microsleep session of " + player.getName()
                        + " reset to survival");
                return true;
            }
            boolean restored = restore(player, snapshot, true);
            // Leftover stands from the interrupted session are removed by UUID if they still
            // exist.
            for (UUID id : List.of(snapshot.body(), snapshot.camera())) {
                Entity entity = Bukkit.getEntity(id);
                if (entity != null) entity.remove();
            }
            if (restored) {
                pdc.remove(SESSION_KEY);
                core.mid("Restored " + player.getName() + " from an interrupted microsleep");
            }
        } catch (RuntimeException failure) {
            core.high("Microsleep recovery deferred for " + player.getName() + ": "
                    + failure.getMessage());
        }
        // Returns true even when the restore failed or was deferred, because a stored session was
        // handled.
        return true;
    }

    /**
     * Serialisable copy of a session kept in the player's data; its compact constructor rejects
     * any other mode, missing UUIDs, non-finite values, and coordinates over 30,000,000 in
     * magnitude.
     */
    record Snapshot(GameMode gameMode, boolean allowFlight, boolean flying, UUID world,
                    double x, double y, double z, float yaw, float pitch,
                    UUID body, UUID camera) {
        private static final String VERSION = "1";

        Snapshot {
            if ((gameMode != GameMode.SURVIVAL && gameMode != GameMode.ADVENTURE)
                    || world == null || body == null || camera == null
                    || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                    || Math.abs(x) > 30_000_000D || Math.abs(z) > 30_000_000D
                    || Math.abs(y) > 30_000_000D) {
                throw new IllegalArgumentException("Invalid microsleep snapshot");
            }
        }

        static Snapshot of(Session session) {
            Location at = session.location();
            return new Snapshot(session.gameMode(), session.allowFlight(), session.flying(),
                    at.getWorld().getUID(), at.getX(), at.getY(), at.getZ(), at.getYaw(),
                    at.getPitch(), session.body().getUniqueId(), session.camera().getUniqueId());
        }

        /**
         * Twelve semicolon-separated fields: version, mode, the two flight flags, world, x, y, z,
         * yaw, pitch, body and camera.
         */
        String encode() {
            return String.join(";", VERSION, gameMode.name(), Boolean.toString(allowFlight),
                    Boolean.toString(flying), world.toString(), Double.toString(x),
                    Double.toString(y), Double.toString(z), Float.toString(yaw),
                    Float.toString(pitch), body.toString(), camera.toString());
        }

        /**
         * Returns null for a wrong field count, wrong version, unparsable fields or values the
         * constructor rejects. Number and UUID parse errors and the constructor's exception are
         * all IllegalArgumentException, so one catch covers them.
         */
        static Snapshot decode(String raw) {
            String[] parts = raw.split(";");
            if (parts.length != 12 || !VERSION.equals(parts[0])) return null;
            try {
                return new Snapshot(GameMode.valueOf(parts[1]), Boolean.parseBoolean(parts[2]),
                        Boolean.parseBoolean(parts[3]), UUID.fromString(parts[4]),
                        Double.parseDouble(parts[5]), Double.parseDouble(parts[6]),
                        Double.parseDouble(parts[7]), Float.parseFloat(parts[8]),
                        Float.parseFloat(parts[9]), UUID.fromString(parts[10]),
                        UUID.fromString(parts[11]));
            } catch (IllegalArgumentException invalid) {
                return null;
            }
        }
    }

    private void removeEntities(Session session) {
        if (session.body().isValid()) session.body().remove();
        if (session.camera().isValid()) session.camera().remove();
        // The body mapping is dropped even when the stand was already gone.
        bodyOwners.remove(session.body().getUniqueId());
    }

    public void shutdown() {
        // Loops over a copy of the keys because end removes entries.
        for (UUID uuid : active.keySet().toArray(UUID[]::new)) {
            Player player = Bukkit.getPlayer(uuid);
            Session session = active.get(uuid);
            // Online or still-known players are fully restored; otherwise only the stands are
            // removed.
            if (player != null) end(player, true);
            else if (session != null) removeEntities(session);
        }
        active.clear();
        bodyOwners.clear();
        nextCheck.clear();
        warnings.clear();
        if (tasks != null) tasks.close();
    }
}
