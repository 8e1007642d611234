// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.visual;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A client-side block overlay for one player in the world they were in when it opened. */
public final class BlockView {
    private final BlockVisuals visuals;
    private final Plugin owner;
    private final Player viewer;
    private final World world;
    private final Map<BlockPosition, BlockData> shown = new HashMap<>();
    private boolean closed;

    BlockView(BlockVisuals visuals, Plugin owner, Player viewer) {
        this.visuals = visuals;
        this.owner = owner;
        this.viewer = viewer;
        this.world = viewer.getWorld();
    }

    /**
     * Makes {@code blocks} the whole shown set: positions no longer in it get their real block back.
     * Blocks farther than {@code maxDistance} from the viewer are not shown.
     */
    public synchronized void replace(Map<BlockPosition, BlockData> blocks, int maxDistance) {
        if (closed) throw new IllegalStateException("Block view is closed");
        Location eye = viewer.getLocation();
        double limit = (double) maxDistance * maxDistance;
        Map<BlockPosition, BlockData> next = new HashMap<>();
        blocks.forEach((p, data) -> {
            if (world.equals(eye.getWorld()) && eye.distanceSquared(location(p)) <= limit) next.put(p, data);
        });
        for (BlockPosition p : shown.keySet()) if (!next.containsKey(p)) restore(p);
        next.forEach((p, data) -> {
            if (!data.equals(shown.get(p))) viewer.sendBlockChange(location(p), data);
        });
        shown.clear();
        shown.putAll(next);
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Restores the real blocks and ends the view. */
    public void close() {
        end(true);
    }

    synchronized void end(boolean restore) {
        if (closed) return;
        closed = true;
        if (restore && viewer.isOnline() && world.equals(viewer.getWorld())) shown.keySet().forEach(this::restore);
        shown.clear();
        visuals.closed(this);
    }

    Plugin owner() {
        return owner;
    }

    Player viewer() {
        return viewer;
    }

    private void restore(BlockPosition p) {
        viewer.sendBlockChange(location(p), world.getBlockAt(p.x(), p.y(), p.z()).getBlockData());
    }

    private Location location(BlockPosition p) {
        return new Location(world, p.x(), p.y(), p.z());
    }
}
