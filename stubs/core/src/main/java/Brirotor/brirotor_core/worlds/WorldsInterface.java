// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.plugin.Plugin;

/** The registry of managed worlds; it also enforces each world's protections. */
public final class WorldsInterface {
    private final BrirotorCore core;
    private final Map<String, ManagedWorld> byId = new ConcurrentHashMap<>();
    private final VisitsInterface visits;
    private final Listener listener = new Listener() { };

    WorldsInterface(BrirotorCore core) {
        this.core = core;
        visits = new VisitsInterface(core, this);
        guard(BlockBreakEvent.class, Protection.EDITS, e -> e.getBlock().getWorld());
        guard(BlockPlaceEvent.class, Protection.EDITS, e -> e.getBlock().getWorld());
        guard(TimeSkipEvent.class, Protection.TIME_SKIP, TimeSkipEvent::getWorld);
        guard(PlayerPortalEvent.class, Protection.PORTALS, e -> e.getFrom().getWorld());
        guard(PlayerInteractEntityEvent.class, Protection.ENTITY_INTERACT, e -> e.getRightClicked().getWorld());
        guard(EntityPickupItemEvent.class, Protection.ITEM_PICKUP, e -> e.getEntity().getWorld());
        on(core, listener, WeatherChangeEvent.class, EventPriority.LOW, true, e -> {
            ManagedWorld m = at(e.getWorld());
            if (m != null && (m.spec.protections.contains(Protection.WEATHER) || m.spec.lockWeather && e.toWeatherState()))
                e.setCancelled(true);
        });
        // HUNGER only stops the food level from dropping; eating still works.
        on(core, listener, FoodLevelChangeEvent.class, EventPriority.LOW, true, e -> {
            if (e.getFoodLevel() < e.getEntity().getFoodLevel() && guarded(e.getEntity().getWorld(), Protection.HUNGER))
                e.setCancelled(true);
        });
    }

    /** Creates or loads the spec's world, applies its settings and manages it for the plugin. */
    public ManagedWorld register(Plugin plugin, WorldSpec spec) {
        ManagedWorld known = byId.get(spec.id);
        if (known != null) return reconfigure(plugin, spec);
        for (ManagedWorld m : byId.values())
            if (m.spec.name.equals(spec.name))
                throw new IllegalStateException("World " + spec.name + " is already managed as " + m.spec.id);
        World world = Bukkit.getWorld(spec.name);
        if (world == null)
            world = Bukkit.getServer().createWorld(new WorldCreator(spec.name).generator(spec.generator)
                    .environment(spec.environment));
        if (world == null) return null;
        ManagedWorld managed = new ManagedWorld(plugin, spec, world);
        apply(managed);
        byId.put(spec.id, managed);
        core.getLogger().info("Managed world " + spec.id + " (" + spec.name + ") registered for " + plugin.getName());
        return managed;
    }

    /** Ends the visits in the plugin's worlds and stops managing them (the worlds stay loaded). */
    public void release(Plugin plugin) {
        for (ManagedWorld m : List.copyOf(byId.values()))
            if (m.owner.getName().equals(plugin.getName())) release(m);
    }

    public boolean managed(World world) {
        return at(world) != null;
    }

    /** Swaps in a new spec for a registered world; name, environment or layout changes are rejected. */
    public ManagedWorld reconfigure(Plugin plugin, WorldSpec spec) {
        ManagedWorld m = byId.get(spec.id);
        if (m == null || !m.owner.getName().equals(plugin.getName()))
            throw new IllegalStateException("World " + spec.id + " is not managed for " + plugin.getName());
        if (!m.spec.name.equals(spec.name) || m.spec.environment != spec.environment
                || !Objects.equals(m.spec.layoutHash, spec.layoutHash))
            throw new IllegalArgumentException("World " + spec.id + ": name, environment or layout changes need a restart");
        m.spec = spec;
        apply(m);
        return m;
    }

    public VisitsInterface visits() {
        return visits;
    }

    ManagedWorld byId(String id) {
        return id == null ? null : byId.get(id);
    }

    ManagedWorld at(World world) {
        if (world == null) return null;
        for (ManagedWorld m : byId.values()) if (world.equals(m.world)) return m;
        return null;
    }

    void releaseAll() {
        for (ManagedWorld m : List.copyOf(byId.values())) release(m);
    }

    private void release(ManagedWorld m) {
        visits.endAll(m.spec.id);
        byId.remove(m.spec.id);
        m.world = null;
        core.getLogger().info("Managed world " + m.spec.id + " released");
    }

    private static void apply(ManagedWorld m) {
        World w = m.world;
        WorldSpec s = m.spec;
        w.setAutoSave(s.autoSave);
        s.gameRules.forEach((rule, value) -> setRule(w, rule, value));
        if (s.difficulty != null) w.setDifficulty(s.difficulty);
        if (s.time != null) w.setTime(s.time);
        if (s.lockWeather) {
            w.setStorm(false);
            w.setThundering(false);
        }
        if (s.spawn != null) w.setSpawnLocation(s.spawn.in(w));
        if (s.borderSize > 0) {
            WorldBorder border = w.getWorldBorder();
            border.setCenter(0, 0);
            border.setSize(s.borderSize);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRule(World world, GameRule<T> rule, Object value) {
        world.setGameRule(rule, (T) value);
    }

    private boolean guarded(World world, Protection protection) {
        ManagedWorld m = at(world);
        return m != null && m.spec.protections.contains(protection);
    }

    private <E extends Event & Cancellable> void guard(Class<E> type, Protection protection, Function<E, World> where) {
        on(core, listener, type, EventPriority.LOW, true, e -> {
            if (guarded(where.apply(e), protection)) e.setCancelled(true);
        });
    }

    /** Registers one handler without reflection; handlers stay private. */
    static <E extends Event> void on(Plugin core, Listener owner, Class<E> type, EventPriority priority,
                                     boolean ignoreCancelled, Consumer<E> handler) {
        Bukkit.getPluginManager().registerEvent(type, owner, priority,
                (l, e) -> { if (type.isInstance(e)) handler.accept(type.cast(e)); }, core, ignoreCancelled);
    }
}
