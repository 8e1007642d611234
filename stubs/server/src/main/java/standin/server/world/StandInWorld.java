// Stand-in server: a world in memory (blocks, time, weather, game rules, entities, chunk tickets).
package standin.server.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Chunks are made when first touched: through the ChunkGenerator's generateNoise, generateSurface,
 * generateBedrock and generateCaves, or, without a generator, flat (bedrock, stone, dirt, grass at y 64).
 * Loaded chunks stay loaded. Light is a plain value: sky light above the highest block plus the
 * strongest light source within 7 blocks, less its distance.
 */
public class StandInWorld implements World {
    private static final Map<GameRule<?>, Object> RULE_DEFAULTS = Map.of(
            GameRule.DO_DAYLIGHT_CYCLE, true, GameRule.DO_WEATHER_CYCLE, true, GameRule.DO_MOB_SPAWNING, true,
            GameRule.MOB_GRIEFING, true, GameRule.PLAYERS_SLEEPING_PERCENTAGE, 100);

    private final String name;
    private final UUID uid;
    private final ChunkGenerator generator;
    private final long seed;
    private Environment environment = Environment.NORMAL;
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, StandInEntity> entities = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private volatile long fullTime;
    private boolean storm, thundering, autoSave = true;
    private int weatherDuration, thunderDuration;
    private Difficulty difficulty = Difficulty.NORMAL;
    private Location spawn;

    public StandInWorld(String name, UUID uid, ChunkGenerator generatorOrNull, long seed) {
        this.name = name;
        this.uid = uid;
        this.generator = generatorOrNull;
        this.seed = seed;
    }

    /** Host plumbing: set before the first chunk is touched (the height range follows it). */
    public void setEnvironment(Environment environment) { this.environment = environment; }

    /** One server tick: the clock advances when DO_DAYLIGHT_CYCLE is on; effects and pickup delays count down. */
    public void tick() {
        // Only the clock moves in a tick: nothing here counts weatherDuration or thunderDuration
        // down or changes the storm, whatever DO_WEATHER_CYCLE says, unlike Paper's weather cycle.
        if (Boolean.TRUE.equals(getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) fullTime++;
        for (StandInEntity e : entityList()) e.tick();
    }

    static <E extends Event> E fire(E event) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    // ---- WorldInfo

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }

    // ---- blocks and chunks

    private static long key(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    StandInChunk chunk(int cx, int cz) {
        StandInChunk c = chunks.get(key(cx, cz));
        if (c != null) return c;
        synchronized (this) {
            c = chunks.get(key(cx, cz));
            if (c != null) return c;
            c = new StandInChunk(this, cx, cz);
            chunks.put(key(cx, cz), c);
            if (generator == null) {
                int min = getMinHeight();
                c.fillLayer(min, StandInBlockData.id(Material.BEDROCK));
                for (int y = min + 1; y <= 60; y++) c.fillLayer(y, StandInBlockData.id(Material.STONE));
                for (int y = 61; y <= 63; y++) c.fillLayer(y, StandInBlockData.id(Material.DIRT));
                c.fillLayer(64, StandInBlockData.id(Material.GRASS_BLOCK));
            } else {
                Random random = new Random(seed ^ cx * 341873128712L ^ cz * 132897987541L);
                ChunkGenerator.ChunkData data = c.data();
                generator.generateNoise(this, random, cx, cz, data);
                generator.generateSurface(this, random, cx, cz, data);
                generator.generateBedrock(this, random, cx, cz, data);
                // No block populators run after these four steps, unlike Paper, which also applies
                // the generator's default populators.
                generator.generateCaves(this, random, cx, cz, data);
            }
            return c;
        }
    }

    StandInBlockData data(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return StandInBlockData.byId((char) 0);
        return StandInBlockData.byId(chunk(x >> 4, z >> 4).get(x & 15, y, z & 15));
    }

    void setBlock(int x, int y, int z, BlockData data) {
        if (y >= getMinHeight() && y < getMaxHeight()) chunk(x >> 4, z >> 4).set(x & 15, y, z & 15, StandInBlockData.id(data));
    }

    /** Generates the chunks within 2 of a location, as a player nearby would load them. */
    void loadAround(Location loc) {
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) chunk(cx + dx, cz + dz);
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** The highest block that blocks motion or holds a fluid; min height - 1 for an empty column. */
    public int getHighestBlockYAt(int x, int z) {
        StandInChunk c = chunk(x >> 4, z >> 4);
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            Material m = StandInBlockData.byId(c.get(x & 15, y, z & 15)).getMaterial();
            if (m.isCollidable() || m == Material.WATER || m == Material.LAVA) return y;
        }
        return getMinHeight() - 1;
    }

    @Override public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }

    byte lightAt(int x, int y, int z) {
        int t = (int) getTime();
        int sky = y > getHighestBlockYAt(x, z) ? (t >= 13000 && t < 23000 ? 4 : 15) - (storm ? 3 : 0) : 0;
        int light = Math.max(0, sky);
        for (int dx = -7; dx <= 7; dx++) for (int dy = -7; dy <= 7; dy++) for (int dz = -7; dz <= 7; dz++) {
            int d = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
            if (15 - d <= light || !isChunkLoaded((x + dx) >> 4, (z + dz) >> 4)) continue;
            light = Math.max(light, data(x + dx, y + dy, z + dz).lightEmission() - d);
        }
        return (byte) Math.min(15, light);
    }

    @Override public Chunk getChunkAt(int x, int z) { return chunk(x, z); }

    /** Completes at once; with generate false a chunk never touched gives null. */
    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        return CompletableFuture.completedFuture(generate || isChunkLoaded(x, z) ? chunk(x, z) : null);
    }

    @Override public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

    @Override public synchronized boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        chunk(x, z);
        return tickets.computeIfAbsent(key(x, z), k -> new HashSet<>()).add(plugin);
    }

    @Override public synchronized void removePluginChunkTickets(Plugin plugin) {
        tickets.values().removeIf(set -> set.remove(plugin) && set.isEmpty());
    }

    /**
     * Works on whole block cells: a hit is any non-air block whose cell the ray enters, at the
     * point where it enters, not the block's real shape as in Paper; SOURCE_ONLY hits flowing
     * liquid just as ALWAYS does.
     */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                                   FluidCollisionMode fluids, boolean ignorePassable) {
        if (maxDistance < 0 || direction.lengthSquared() == 0) return null;
        Vector d = direction.clone().normalize();
        double sx = start.getX(), sy = start.getY(), sz = start.getZ();
        int bx = (int) Math.floor(sx), by = (int) Math.floor(sy), bz = (int) Math.floor(sz);
        int stepX = (int) Math.signum(d.getX()), stepY = (int) Math.signum(d.getY()), stepZ = (int) Math.signum(d.getZ());
        double tMaxX = boundary(sx, d.getX()), tMaxY = boundary(sy, d.getY()), tMaxZ = boundary(sz, d.getZ());
        double tDx = stepX == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.getX());
        double tDy = stepY == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.getY());
        double tDz = stepZ == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.getZ());
        double t = 0;
        BlockFace face = null;
        while (t <= maxDistance) {
            Block block = getBlockAt(bx, by, bz);
            Material m = block.getType();
            boolean hit = !m.isAir() && (block.isLiquid() ? fluids != FluidCollisionMode.NEVER : !ignorePassable || !block.isPassable());
            if (hit) return new RayTraceResult(new Vector(sx + d.getX() * t, sy + d.getY() * t, sz + d.getZ() * t), block, face);
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { bx += stepX; t = tMaxX; tMaxX += tDx; face = stepX > 0 ? BlockFace.WEST : BlockFace.EAST; }
            else if (tMaxY <= tMaxZ) { by += stepY; t = tMaxY; tMaxY += tDy; face = stepY > 0 ? BlockFace.DOWN : BlockFace.UP; }
            else { bz += stepZ; t = tMaxZ; tMaxZ += tDz; face = stepZ > 0 ? BlockFace.NORTH : BlockFace.SOUTH; }
            if (by < getMinHeight() - 1 || by > getMaxHeight()) return null;
        }
        return null;
    }

    private static double boundary(double pos, double dir) {
        if (dir == 0) return Double.MAX_VALUE;
        double cell = Math.floor(pos);
        return (dir > 0 ? cell + 1 - pos : pos - cell) / Math.abs(dir);
    }

    // ---- entities

    List<StandInEntity> entityList() {
        synchronized (entities) { return new ArrayList<>(entities.values()); }
    }

    /** Host plumbing: puts an entity (or a joining player) into this world without events. */
    public void addEntity(StandInEntity entity) {
        entity.placeIn(this);
        entities.put(entity.getUniqueId(), entity);
        if (entity instanceof Player) loadAround(entity.getLocation());
    }

    /** Host plumbing: takes an entity (or a leaving player) out of this world. */
    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entityList()); }

    @Override public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInEntity e : entityList()) if (e instanceof Player p) players.add(p);
        return players;
    }

    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (StandInEntity e : entityList()) if (cls.isInstance(e)) list.add(cls.cast(e));
        return list;
    }

    @Override public Entity getEntity(UUID uuid) { return entities.get(uuid); }

    /**
     * An entity counts when its location, not its bounding box as in Paper, lies within x, y and z
     * of l on each axis.
     */
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> list = new ArrayList<>();
        for (StandInEntity e : entityList()) {
            Location p = e.getLocation();
            if (Math.abs(p.getX() - l.getX()) <= x && Math.abs(p.getY() - l.getY()) <= y && Math.abs(p.getZ() - l.getZ()) <= z
                    && (filter == null || filter.test(e))) list.add(e);
        }
        return list;
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> clazz) { return spawn(location, clazz, null); }

    /** Runs the function before the entity enters the world; a cancelled spawn event leaves it invalid. */
    @Override public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (location == null || clazz == null) throw new IllegalArgumentException("Location or entity class cannot be null");
        Location at = location.clone();
        at.setWorld(this);
        T entity = clazz.cast(StandInEntity.create(clazz, this, at));
        if (function != null) function.accept(entity);
        // Only living entities and projectiles fire an event here; any other entity, items among
        // them, enters with none, where Paper fires ItemSpawnEvent or EntitySpawnEvent.
        Cancellable event = entity instanceof LivingEntity living ? fire(new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.CUSTOM))
                : entity instanceof Projectile ? fire(new ProjectileLaunchEvent(entity)) : null;
        if (event == null || !event.isCancelled()) addEntity((StandInEntity) entity);
        return entity;
    }

    /**
     * No ItemSpawnEvent is fired here, so no listener can cancel the drop as in Paper.
     */
    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        Random r = new Random();
        Location at = location.clone().add(r.nextDouble() * 0.5 - 0.25, r.nextDouble() * 0.5 - 0.25, r.nextDouble() * 0.5 - 0.25);
        at.setWorld(this);
        StandInItem drop = new StandInItem(this, at, item.clone());
        addEntity(drop);
        return drop;
    }

    // ---- time, weather, rules

    @Override public long getTime() { return Math.floorMod(fullTime, 24000L); }

    @Override public void setTime(long time) { setFullTime(fullTime + Math.floorMod(time - fullTime, 24000L)); }

    @Override public long getFullTime() { return fullTime; }

    /** Fires TimeSkipEvent (CUSTOM) first, as Paper does; a cancelled event leaves the clock alone. */
    @Override public void setFullTime(long time) { skipTime(TimeSkipEvent.SkipReason.CUSTOM, time - fullTime); }

    /** Host plumbing: fires TimeSkipEvent with that reason, then moves the clock by its amount; false when cancelled. */
    public boolean skipTime(TimeSkipEvent.SkipReason reason, long amount) {
        TimeSkipEvent event = fire(new TimeSkipEvent(this, reason, amount));
        if (event.isCancelled()) return false;
        fullTime += event.getSkipAmount();
        return true;
    }

    @Override public boolean hasStorm() { return storm; }
    /** A change fires WeatherChangeEvent first; cancelled, the weather stays. */
    @Override public void setStorm(boolean hasStorm) {
        if (hasStorm != storm && fire(new WeatherChangeEvent(this, hasStorm)).isCancelled()) return;
        storm = hasStorm;
        weatherDuration = 0;
    }
    @Override public void setWeatherDuration(int duration) { weatherDuration = duration; }
    @Override public boolean isThundering() { return thundering; }
    /**
     * Unlike setStorm, no event is fired, where Paper fires ThunderChangeEvent and lets it cancel
     * the change.
     */
    @Override public void setThundering(boolean value) { thundering = value; thunderDuration = 0; }
    @Override public void setThunderDuration(int duration) { thunderDuration = duration; }

    @Override @SuppressWarnings("unchecked") public synchronized <T> T getGameRuleValue(GameRule<T> rule) {
        if (rule == null) return null;
        Object value = rules.get(rule);
        return (T) (value != null ? value : RULE_DEFAULTS.get(rule));
    }

    @Override public synchronized <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (rule == null || !rule.getType().isInstance(value)) return false;
        rules.put(rule, value);
        return true;
    }

    @Override public Location getSpawnLocation() {
        if (spawn == null) spawn = new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
        return spawn.clone();
    }

    @Override public boolean setSpawnLocation(Location location) {
        if (location == null || (location.getWorld() != null && location.getWorld() != this)) return false;
        spawn = location.clone();
        spawn.setWorld(this);
        return true;
    }

    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    private final WorldBorder border = new WorldBorder() {
        private double size = 5.9999968E7, centerX, centerZ;
        @Override public void setSize(double newSize) { size = Math.max(1, Math.min(5.9999968E7, newSize)); }
        @Override public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    };

    /** Kept as values only: nothing is held inside it. */
    @Override public WorldBorder getWorldBorder() { return border; }
    @Override public void setAutoSave(boolean value) { autoSave = value; }

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
}
