// Stand-in server: a player in memory; what Paper would send to its screen is recorded as text lines.
package standin.server.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import standin.server.Sleep;

/**
 * Output lines (takeOutput): "chat: ", "actionbar: ", "title: <title> / <subtitle>", "sound: <key>",
 * "bossbar: ...", "particle: <name> x y z", "block: x y z <data>", "equipment: <entity> slot=item ...".
 * A player is online while it is in a world's entity list (StandInWorld.addEntity / removeEntity).
 * A new instance for a UUID seen before in this run takes over the earlier one's saved state
 * (data container, inventory, game mode, health, food, XP, effects, flight, op, tags, location if
 * that world still exists), as Paper reloads it from disk on join.
 */
public class StandInPlayer extends StandInLivingEntity implements Player {
    private static final Map<UUID, StandInPlayer> LAST = new ConcurrentHashMap<>();

    private final String name;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInInventory crafting = new StandInInventory(InventoryType.CRAFTING, 5, 5);
    private final Map<UUID, Set<Plugin>> visibilityMarks = new HashMap<>();
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20, level, totalExp;
    private float exp, saturation = 5;
    private boolean sleeping, sleepingIgnored, allowFlight, flying, sneaking, sprinting, swimming;
    private int sleepTicks;
    private Location bed;
    private Inventory container;
    private Entity spectatorTarget;

    public StandInPlayer(StandInWorld world, String name, UUID id) {
        super(world, world.getSpawnLocation(), id, EntityType.PLAYER, 20, 1);
        this.name = name;
        StandInPlayer prev = LAST.put(id, this);
        if (prev != null) restoreFrom(prev);
    }

    /** Host plumbing: a fresh server run forgets the players of an earlier one. */
    public static void forgetAll() { LAST.clear(); }

    /** The latest instance made for this UUID in this run (online or not), or null. */
    public static StandInPlayer lastKnown(UUID id) { return LAST.get(id); }

    private void restoreFrom(StandInPlayer p) {
        pdc = p.pdc.copy();
        inventory.setContents(p.inventory.getContents());
        inventory.setHeldItemSlot(p.inventory.getHeldItemSlot());
        gameMode = p.gameMode;
        health = p.dead ? getMaxHealth() : p.health;
        food = p.food;
        saturation = p.saturation;
        level = p.level;
        exp = p.exp;
        totalExp = p.totalExp;
        for (PotionEffect e : p.getActivePotionEffects()) addPotionEffect(e);
        allowFlight = p.allowFlight;
        flying = p.flying;
        op = p.op;
        getScoreboardTags().addAll(p.getScoreboardTags());
        World last = p.location.getWorld();
        if (!p.dead && last instanceof StandInWorld w && Bukkit.getServer() != null && Bukkit.getWorld(w.getUID()) == w) {
            world = w;
            location = p.location.clone();
        }
    }

    // ---- recorded screen output

    public void record(String line) { output.add(line); }

    /** Returns and clears the lines recorded since the last call. */
    public List<String> takeOutput() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    private void chat(String text) { for (String line : text.split("\n", -1)) record("chat: " + line); }

    @Override public void sendMessage(String message) { chat(Screen.strip(message)); }
    @Override public void sendMessage(Component message) { chat(Screen.render(message)); }
    @Override public void sendActionBar(Component message) { record("actionbar: " + Screen.render(message)); }

    @Override public void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch) {
        NamespacedKey key = sound.getKey();
        record("sound: " + key.getNamespace() + ":" + key.getKey());
    }

    @Override public void playSound(Location location, String sound, float volume, float pitch) { record("sound: " + sound); }
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { record("sound: " + sound); }
    @Override public void stopSound(String sound, SoundCategory category) {}
    @Override public void spawnParticle(Particle particle, Location l, int count) { spawnParticle(particle, l, count, null); }

    @Override public <T> void spawnParticle(Particle particle, Location l, int count, T data) {
        record(String.format(Locale.ROOT, "particle: %s %.2f %.2f %.2f", particle.name(), l.getX(), l.getY(), l.getZ()));
    }

    @Override public void sendBlockChange(Location l, BlockData block) {
        record("block: " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ() + " " + block.getAsString());
    }

    @Override public void sendEquipmentChange(LivingEntity entity, Map<EquipmentSlot, ItemStack> items) {
        StringBuilder sb = new StringBuilder("equipment: ").append(entity.getName());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = items.get(slot);
            if (items.containsKey(slot)) sb.append(' ').append(slot.name().toLowerCase(Locale.ROOT)).append('=')
                    .append(item == null ? "air" : item.getType().name().toLowerCase(Locale.ROOT));
        }
        record(sb.toString());
    }

    // ---- identity and state

    @Override public String getName() { return name; }
    @Override public Locale locale() { return Locale.US; }
    @Override public boolean isOnline() { return world != null && world.getEntity(getUniqueId()) == this; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return isOnline() && !dead; }
    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove player"); }

    /** Host plumbing: permission set explicitly for this player (null clears it). */
    public void setPermission(String permission, Boolean value) {
        if (value == null) permissions.remove(permission.toLowerCase(Locale.ROOT));
        else permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    @Override public Pose getPose() {
        if (dead) return Pose.DYING;
        if (sleeping) return Pose.SLEEPING;
        if (sneaking) return Pose.SNEAKING;
        return Pose.STANDING;
    }

    @Override public double getEyeHeight() { return sleeping ? 0.2 : sneaking ? 1.27 : 1.62; }
    @Override public boolean isOnGround() { return !flying && super.isOnGround(); }
    @Override protected boolean immune() { return super.immune() || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }

    /** Fires PlayerDeathEvent; the items drop, everyone sees the death message, the player stays dead until respawn(). */
    @Override protected void die(Player by) {
        killer = by;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item.clone());
        PlayerDeathEvent event = StandInWorld.fire(new PlayerDeathEvent(this, drops, Math.min(level * 7, 100), name + " died"));
        if (event.isCancelled()) { health = Math.min(1, getMaxHealth()); return; }
        dead = true;
        getUp();
        inventory.clear();
        dropAll(event.getDrops());
        if (event.getDeathMessage() != null && Bukkit.getServer() != null) {
            for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(event.getDeathMessage());
            Bukkit.getConsoleSender().sendMessage(event.getDeathMessage());
        }
    }

    /** Host plumbing: brings a dead player back (PlayerRespawnEvent picks the place, world spawn by default). */
    public void respawn() {
        if (!dead) return;
        dead = false;
        health = getMaxHealth();
        food = 20;
        for (PotionEffect e : getActivePotionEffects()) removePotionEffect(e.getType());
        World from = world;
        moveTo(StandInWorld.fire(new PlayerRespawnEvent(this, world.getSpawnLocation(), false)).getRespawnLocation());
        world.loadAround(location);
        if (world != from) StandInWorld.fire(new PlayerChangedWorldEvent(this, from));
    }

    // ---- movement

    /** Fires PlayerTeleportEvent (and PlayerChangedWorldEvent after a world change). */
    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || to.getWorld() == null) throw new IllegalArgumentException("location.world");
        if (!isValid()) return false;
        World from = world;
        PlayerTeleportEvent event = StandInWorld.fire(new PlayerTeleportEvent(this, getLocation(), to.clone(), cause));
        if (event.isCancelled() || event.getTo() == null) return false;
        moveTo(event.getTo());
        world.loadAround(location);
        if (world != from) StandInWorld.fire(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Host plumbing: the player's own step or turn (no teleport event); chunks around it load. */
    public void step(Location to) {
        moveTo(to);
        world.loadAround(location);
    }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean value) { sneaking = value; }
    @Override public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean value) { sprinting = value; }
    @Override public boolean isSwimming() { return swimming; }
    /** Host plumbing: the swimming flag (the stand-in has no swim physics). */
    public void setSwimming(boolean value) { swimming = value; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    // ---- game mode and spectating

    @Override public GameMode getGameMode() { return gameMode; }

    /** Abilities follow the mode as in vanilla: spectators fly, creative may fly, the others may not. */
    @Override public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("GameMode cannot be null");
        if (mode == gameMode) return;
        if (gameMode == GameMode.SPECTATOR) spectatorTarget = null;
        gameMode = mode;
        switch (mode) {
            case SPECTATOR -> { allowFlight = true; flying = true; }
            case CREATIVE -> allowFlight = true;
            default -> { allowFlight = false; flying = false; }
        }
    }

    @Override public Entity getSpectatorTarget() {
        if (spectatorTarget != null && (!spectatorTarget.isValid() || gameMode != GameMode.SPECTATOR)) spectatorTarget = null;
        return spectatorTarget;
    }

    /** Moves the camera to the entity with a SPECTATE teleport, as Paper does. */
    @Override public void setSpectatorTarget(Entity entity) {
        if (gameMode != GameMode.SPECTATOR) throw new IllegalStateException("Player must be in spectator mode");
        if (entity == null || entity == this) { spectatorTarget = null; return; }
        spectatorTarget = entity;
        teleport(entity.getLocation(), PlayerTeleportEvent.TeleportCause.SPECTATE);
    }

    // ---- sleeping

    @Override public boolean isSleeping() { return sleeping; }

    @Override public Location getBedLocation() {
        if (!sleeping) throw new IllegalStateException("Not sleeping");
        return bed.clone();
    }

    /** As Paper: needs a bed block here; the server's bed checks and PlayerBedEnterEvent decide (standin.server.Sleep). */
    @Override public boolean sleep(Location location, boolean force) {
        if (location.getWorld() != world) throw new IllegalArgumentException("Cannot sleep across worlds");
        Block block = location.getBlock();
        return Tag.BEDS.isTagged(block.getType()) && Sleep.enterBed(this, block, force) == PlayerBedEnterEvent.BedEnterResult.OK;
    }

    /** As Paper: fires PlayerBedLeaveEvent (through ServerPlayer.stopSleepInBed); cancelled, the player stays in bed. */
    @Override public void wakeup(boolean setSpawnLocation) {
        if (!sleeping) throw new IllegalStateException("Cannot wakeup if not sleeping");
        ServerPlayer.stopSleepInBed(this);
    }

    /** Host plumbing: lies down on the bed block without events; the bed is marked occupied, the sleep counter starts. */
    public void lieDown(Block block) {
        sleeping = true;
        sleepTicks = 0;
        bed = block.getLocation();
        occupy(true);
        this.location = new Location(world, block.getX() + 0.5, block.getY() + 0.5625, block.getZ() + 0.5, this.location.getYaw(), 0);
    }

    /** Host plumbing: gets up without events (stays on the bed); the bed is free again. */
    public void getUp() {
        if (!sleeping) return;
        occupy(false);
        sleeping = false;
        bed = null;
    }

    private void occupy(boolean occupied) {
        Block block = bed.getBlock();
        if (block.getBlockData() instanceof StandInBlockData.BedData data) {
            data.set("occupied", String.valueOf(occupied));
            block.setBlockData(data);
        }
    }

    /** Host plumbing: the ticks slept in this bed, counted by the player tick up to 100 (vanilla's "slept long enough"). */
    public int sleepTicks() { return sleepTicks; }

    public void countSleepTick() { if (sleeping && sleepTicks < 100) sleepTicks++; }

    @Override public boolean isSleepingIgnored() { return sleepingIgnored; }
    @Override public void setSleepingIgnored(boolean value) { sleepingIgnored = value; }

    // ---- food and experience

    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int value) { level = value; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float value) { exp = value; }
    @Override public int getTotalExperience() { return totalExp; }
    @Override public void setTotalExperience(int value) { totalExp = Math.max(0, value); }
    @Override public void updateCommands() {}

    // ---- inventories

    @Override public StandInPlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? ItemStack.empty() : cursor; }

    /** The open container over the player inventory, else the player's own view (the 2x2 crafting grid). */
    @Override public InventoryView getOpenInventory() {
        Inventory top = container != null ? container : crafting;
        return new InventoryView() {
            @Override public Inventory getTopInventory() { return top; }
            @Override public HumanEntity getPlayer() { return StandInPlayer.this; }
            @Override public InventoryType getType() { return top.getType(); }
        };
    }

    /** Host plumbing: the container the player has open (null: none). */
    public void setOpenContainer(Inventory top) { container = top; }

    // ---- visibility (per plugin, as Paper: an entity hidden by default is shown by a showEntity mark)

    private synchronized void mark(Entity e, Plugin plugin, boolean add) {
        Set<Plugin> marks = visibilityMarks.computeIfAbsent(e.getUniqueId(), k -> new HashSet<>());
        if (add) marks.add(plugin); else marks.remove(plugin);
        if (marks.isEmpty()) visibilityMarks.remove(e.getUniqueId());
    }

    @Override public void hideEntity(Plugin plugin, Entity entity) { if (entity != this) mark(entity, plugin, entity.isVisibleByDefault()); }
    @Override public void showEntity(Plugin plugin, Entity entity) { if (entity != this) mark(entity, plugin, !entity.isVisibleByDefault()); }
    @Override public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }
    @Override public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }
    @Override public boolean canSee(Player player) { return canSee((Entity) player); }

    @Override public synchronized boolean canSee(Entity entity) {
        if (entity == this) return true;
        return entity.isVisibleByDefault() != visibilityMarks.containsKey(entity.getUniqueId());
    }
}
