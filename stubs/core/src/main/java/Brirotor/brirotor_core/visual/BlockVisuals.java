// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.visual;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** Per-player fake-block overlays; one open view per player. Ends views on quit or world change. */
public class BlockVisuals {
    private final BrirotorCore core;
    private final Map<UUID, BlockView> open = new ConcurrentHashMap<>();
    private volatile boolean listening;

    public BlockVisuals(BrirotorCore core) {
        this.core = core;
    }

    /** Opens the viewer's overlay; throws IllegalStateException while another view holds it. */
    public synchronized BlockView open(Plugin plugin, Player viewer) {
        listen();
        BlockView current = open.get(viewer.getUniqueId());
        if (current != null && !current.isClosed()) {
            throw new IllegalStateException("The block view of " + viewer.getName() + " is taken by " + current.owner().getName());
        }
        BlockView view = new BlockView(this, plugin, viewer);
        open.put(viewer.getUniqueId(), view);
        return view;
    }

    void closed(BlockView view) {
        open.remove(view.viewer().getUniqueId(), view);
    }

    public void shutdown() {
        open.values().forEach(BlockView::close);
    }

    private void listen() {
        if (listening) return;
        listening = true;
        Listener listener = new Listener() {};
        register(PlayerQuitEvent.class, listener);
        register(PlayerChangedWorldEvent.class, listener);
    }

    // The client drops the shown blocks itself when the player leaves or changes world.
    private void register(Class<? extends PlayerEvent> type, Listener listener) {
        Bukkit.getPluginManager().registerEvent(type, listener, EventPriority.MONITOR, (ignored, event) -> {
            if (!type.isInstance(event)) return;
            BlockView view = open.get(((PlayerEvent) event).getPlayer().getUniqueId());
            if (view != null) view.end(false);
        }, core, false);
    }
}
