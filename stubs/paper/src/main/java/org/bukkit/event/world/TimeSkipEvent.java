// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Cancellable world time skip; the skip amount is fixed at construction, unlike Bukkit, which also
 * offers setSkipAmount.
 */
public class TimeSkipEvent extends WorldEvent implements Cancellable {
    private final SkipReason skipReason;
    private final long skipAmount;

    public TimeSkipEvent(World world, SkipReason skipReason, long skipAmount) {
        super(world);
        this.skipReason = skipReason;
        this.skipAmount = skipAmount;
    }

    public SkipReason getSkipReason() { return skipReason; }

    public long getSkipAmount() { return skipAmount; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public enum SkipReason { COMMAND, CUSTOM, NIGHT_SKIP }
}
