// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import org.bukkit.Location;

/** Where and for whom a roll happens; self is the table a category roll falls back to. */
public final class RollContext {
    private final Location location;
    private final String self;
    private final String source;

    private RollContext(Location location, String self, String source) {
        this.location = location;
        this.self = self;
        this.source = source;
    }

    public static RollContext of(Location location) {
        return new RollContext(location, null, null);
    }

    public RollContext withSelf(String tableId) {
        return new RollContext(location, tableId, source);
    }

    public RollContext withSource(String source) {
        return new RollContext(location, self, source);
    }

    String self() {
        return self;
    }

    /** For problem texts: "by <source> at <world> x,y,z". */
    String describe() {
        String where = location == null || location.getWorld() == null ? "" : " at " + location.getWorld().getName()
                + " " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
        return (source == null ? "" : " by " + source) + where;
    }
}
