package at.brirotor.insomnia.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reference-counted player hiding. Every request to hide a pair adds a lock and every show
 * removes one, so the target only becomes visible again once all locks are released.
 */
public final class VisibilityLocks {

    private final Plugin plugin;
    /**
     * Maps viewer to target to lock count. Counts are always at least 1, and empty inner maps are
     * removed.
     */
    private final Map<UUID, Map<UUID, Integer>> locks = new HashMap<>();

    public VisibilityLocks(Plugin plugin) { this.plugin = plugin; }

    /** Adds one hide lock; the first lock actually hides the target. */
    public void hide(Player viewer, Player target) {
        int count = locks.computeIfAbsent(viewer.getUniqueId(), ignored -> new HashMap<>())
            .merge(target.getUniqueId(), 1, Integer::sum);
        // Only the first lock calls hidePlayer; later ones just raise the count.
        if (count == 1) viewer.hidePlayer(plugin, target);
    }

    /** Removes one hide lock; the last lock lets the target show. No-op without a lock. */
    public void show(Player viewer, Player target) {
        Map<UUID, Integer> forViewer = locks.get(viewer.getUniqueId());
        if (forViewer == null) return;
        Integer count = forViewer.get(target.getUniqueId());
        if (count == null) return;
        if (count > 1) forViewer.put(target.getUniqueId(), count - 1);
        else {
            forViewer.remove(target.getUniqueId());
            if (forViewer.isEmpty()) locks.remove(viewer.getUniqueId());
            viewer.showPlayer(plugin, target);
        }
    }

    /** Whether any lock currently hides the target from the viewer. */
    public boolean hidden(Player viewer, Player target) {
        Map<UUID, Integer> forViewer = locks.get(viewer.getUniqueId());
        return forViewer != null && forViewer.containsKey(target.getUniqueId());
    }

    /**
     * A player left: their own locks are dropped, and locks held on them by the given players are
     * released and the leaving player is shown to those players again.
     */
    public void forget(Player leaving, Iterable<? extends Player> online) {
        // Drops the leaving player's locks as viewer without calling showPlayer for their targets.
        locks.remove(leaving.getUniqueId());
        for (Player viewer : online) {
            Map<UUID, Integer> forViewer = locks.get(viewer.getUniqueId());
            // Releases every lock on the leaving player at once, whatever the count.
            if (forViewer != null && forViewer.remove(leaving.getUniqueId()) != null) {
                if (forViewer.isEmpty()) locks.remove(viewer.getUniqueId());
                viewer.showPlayer(plugin, leaving);
            }
        }
    }

    /** Drops all lock state without showing anyone. */
    public void clear() { locks.clear(); }
}
