// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Durable visits: a snapshot of the player is taken on entry and restored on exit; until then
 * hasSnapshot is true. Snapshots live in memory; one that could not be restored (the player was
 * gone) is restored when the player joins again.
 */
public final class VisitsInterface {
    private final BrirotorCore core;
    private final WorldsInterface worlds;
    private final NamespacedKey toolKey;
    private final Map<UUID, Visit> visits = new ConcurrentHashMap<>();
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    /** "uuid|worldId" to the epoch millis of the last exit, for cooldowns. */
    private final Map<String, Long> lastExit = new ConcurrentHashMap<>();
    private final Listener listener = new Listener() { };

    private record Snapshot(Location origin, GameMode mode, ItemStack[] contents, int level, float exp, int total,
                            int food, float saturation) {
        static Snapshot of(Player p) {
            return new Snapshot(p.getLocation().clone(), p.getGameMode(), copy(p.getInventory().getContents()),
                    p.getLevel(), p.getExp(), p.getTotalExperience(), p.getFoodLevel(), p.getSaturation());
        }

        void restore(Player p) {
            p.getInventory().setContents(copy(contents));
            p.setGameMode(mode);
            p.setLevel(level);
            p.setExp(exp);
            p.setTotalExperience(total);
            p.setFoodLevel(food);
            p.setSaturation(saturation);
        }

        static ItemStack[] copy(ItemStack[] items) {
            return Arrays.stream(items).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
        }
    }

    VisitsInterface(BrirotorCore core, WorldsInterface worlds) {
        this.core = core;
        this.worlds = worlds;
        this.toolKey = new NamespacedKey(core, "visit_tool");
        WorldsInterface.on(core, listener, PlayerQuitEvent.class, EventPriority.LOWEST, false,
                e -> exit(e.getPlayer(), ExitReason.QUIT));
        WorldsInterface.on(core, listener, PlayerJoinEvent.class, EventPriority.LOWEST, false, e -> {
            if (snapshots.containsKey(e.getPlayer().getUniqueId()) && !inVisit(e.getPlayer().getUniqueId()))
                restore(e.getPlayer(), null);
        });
        WorldsInterface.on(core, listener, PlayerCommandPreprocessEvent.class, EventPriority.LOWEST, true, e -> {
            VisitPolicy policy = policy(e.getPlayer());
            if (policy == null || policy.allowCommands.isEmpty()) return;
            String label = e.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
            if (policy.allowCommands.contains(label.substring(label.indexOf(':') + 1))) return;
            // Screen buttons ("/core click") stand for dialog clicks, not typed commands.
            if (label.equals("core") && e.getMessage().toLowerCase(Locale.ROOT).startsWith("/core click ")) return;
            e.setCancelled(true);
            e.getPlayer().sendMessage("§cThat command is not available here.");
        });
        WorldsInterface.on(core, listener, PlayerRespawnEvent.class, EventPriority.HIGH, false, e -> {
            Visit visit = visits.get(e.getPlayer().getUniqueId());
            ManagedWorld m = visit == null ? null : worlds.byId(visit.worldId());
            if (m == null || m.world == null) return;
            Location at = m.spec.hooks == null ? null : m.spec.hooks.respawn(e.getPlayer(), visit);
            e.setRespawnLocation(at != null ? at : m.world.getSpawnLocation());
        });
        WorldsInterface.on(core, listener, EntityDamageEvent.class, EventPriority.LOW, true, e -> {
            if (e.getEntity() instanceof Player p && policy(p) != null && policy(p).invulnerable) e.setCancelled(true);
        });
        // A right click into the air with a toolkit item leaves the visit (Bukkit fires air clicks cancelled).
        WorldsInterface.on(core, listener, PlayerInteractEvent.class, EventPriority.HIGH, false, e -> {
            if (e.getAction() == Action.RIGHT_CLICK_AIR && isTool(e.getItem()) && inVisit(e.getPlayer().getUniqueId())) {
                e.setCancelled(true);
                exit(e.getPlayer(), ExitReason.TOOL);
            }
        });
    }

    public boolean inVisit(UUID player) {
        return visits.containsKey(player);
    }

    public Optional<Visit> visit(UUID player) {
        return Optional.ofNullable(visits.get(player));
    }

    /** True while a snapshot taken on entry has not been restored yet. */
    public boolean hasSnapshot(UUID player) {
        return snapshots.containsKey(player);
    }

    /** Snapshots the player, applies the world's policy, teleports to target and calls hooks.arrived. */
    public VisitResult enter(Player player, String worldId, Location target) {
        UUID id = player.getUniqueId();
        if (visits.containsKey(id)) return VisitResult.ALREADY;
        if (snapshots.containsKey(id)) return VisitResult.PENDING_RECOVERY;
        ManagedWorld m = worlds.byId(worldId);
        if (m == null || m.world == null) return VisitResult.NO_WORLD;
        if (target == null || !m.world.equals(target.getWorld()) || m.world.equals(player.getWorld()))
            return VisitResult.WRONG_TARGET;
        VisitPolicy policy = m.spec.policy;
        long now = System.currentTimeMillis();
        Long last = lastExit.get(id + "|" + worldId);
        if (last != null && now - last < policy.cooldownSeconds * 1000L) return VisitResult.COOLDOWN;
        if (inBlockedRegion(player, policy)) return VisitResult.BLOCKED_REGION;
        try {
            snapshots.put(id, Snapshot.of(player));
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "Visit snapshot of " + player.getName() + " failed", failure);
            return VisitResult.SNAPSHOT_FAILED;
        }
        Visit visit = new Visit(id, worldId, now);
        visits.put(id, visit);
        if (!player.teleport(target)) {
            visits.remove(id);
            snapshots.remove(id);
            return VisitResult.TELEPORT_FAILED;
        }
        if (policy.gameMode != null) player.setGameMode(policy.gameMode);
        if (policy.lockInventory) player.getInventory().clear();
        if (policy.fullFood) {
            player.setFoodLevel(20);
            player.setSaturation(20f);
        }
        if (policy.isolateExperience) {
            player.setLevel(0);
            player.setExp(0f);
            player.setTotalExperience(0);
        }
        Map<Integer, ItemStack> kit = policy.toolKit.apply(player);
        if (kit != null) kit.forEach((slot, item) -> player.getInventory().setItem(slot, markTool(item)));
        visit.phase = Visit.Phase.ACTIVE;
        if (m.spec.hooks != null) {
            try {
                m.spec.hooks.arrived(player, visit);
            } catch (RuntimeException failure) {
                core.getLogger().log(Level.WARNING, "Visit arrival hook of " + worldId + " failed", failure);
                exit(player, ExitReason.PLUGIN);
            }
        }
        return VisitResult.OK;
    }

    /**
     * Asks policy.returnTo(origin) while the visit still stands, calls hooks.leaving, then restores
     * the snapshot and sends the player there.
     */
    public boolean exit(Player player, ExitReason reason) {
        Visit visit = visits.get(player.getUniqueId());
        if (visit == null || visit.phase == Visit.Phase.LEAVING) return false;
        visit.phase = Visit.Phase.LEAVING;
        ManagedWorld m = worlds.byId(visit.worldId());
        Location back = returnTarget(player, m);
        if (m != null && m.spec.hooks != null) {
            try {
                m.spec.hooks.leaving(player, visit, reason);
            } catch (RuntimeException failure) {
                core.getLogger().log(Level.WARNING, "Visit leaving hook of " + visit.worldId() + " failed", failure);
            }
        }
        visits.remove(player.getUniqueId());
        lastExit.put(player.getUniqueId() + "|" + visit.worldId(), System.currentTimeMillis());
        restore(player, back);
        return true;
    }

    public boolean isTool(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(toolKey, PersistentDataType.BYTE);
    }

    /** Ends every visit in a world (release, shutdown). */
    void endAll(String worldId) {
        for (Visit visit : List.copyOf(visits.values())) {
            if (!visit.worldId().equals(worldId)) continue;
            Player player = Bukkit.getPlayer(visit.playerId());
            if (player != null) exit(player, ExitReason.PLUGIN);
            else visits.remove(visit.playerId());
        }
    }

    private Location returnTarget(Player player, ManagedWorld m) {
        Snapshot snapshot = snapshots.get(player.getUniqueId());
        try {
            if (m != null && snapshot != null) return m.spec.policy.returnTo.apply(player, snapshot.origin().clone());
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "Visit return target failed", failure);
        }
        return null;
    }

    private void restore(Player player, Location back) {
        Snapshot snapshot = snapshots.get(player.getUniqueId());
        if (snapshot == null) return;
        if (!loaded(back)) back = loaded(snapshot.origin()) ? snapshot.origin() : Bukkit.getWorlds().get(0).getSpawnLocation();
        try {
            snapshot.restore(player);
            if (!player.teleport(back)) core.getLogger().warning("Return teleport of " + player.getName() + " was refused");
            snapshots.remove(player.getUniqueId());
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "Visit snapshot of " + player.getName() + " not restored yet", failure);
        }
    }

    private static boolean loaded(Location at) {
        return at != null && at.getWorld() != null && Bukkit.getWorld(at.getWorld().getName()) != null;
    }

    private ItemStack markTool(ItemStack item) {
        ItemStack tool = item.clone();
        ItemMeta meta = tool.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(toolKey, PersistentDataType.BYTE, (byte) 1);
            tool.setItemMeta(meta);
        }
        return tool;
    }

    private boolean inBlockedRegion(Player player, VisitPolicy policy) {
        if (policy.blockRegionKinds.isEmpty()) return false;
        try {
            return core.api().area().regions().top(player.getLocation())
                    .map(r -> r.kind() != null && policy.blockRegionKinds.contains(r.kind().toLowerCase(Locale.ROOT)))
                    .orElse(false);
        } catch (RuntimeException failure) {
            core.getLogger().warning("Region lookup for a visit failed: " + failure);
            return false;
        }
    }

    private VisitPolicy policy(Player player) {
        Visit visit = visits.get(player.getUniqueId());
        ManagedWorld m = visit == null ? null : worlds.byId(visit.worldId());
        return m == null ? null : m.spec.policy;
    }
}
