// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import java.util.UUID;

/** One player's stay in a managed world. */
public final class Visit {
    /** ENTERING while the player is moved in, ACTIVE while inside, LEAVING while moved back. */
    public enum Phase { ENTERING, ACTIVE, LEAVING }

    private final UUID playerId;
    private final String worldId;
    private final long startedAt;
    volatile Phase phase = Phase.ENTERING;

    Visit(UUID playerId, String worldId, long startedAt) {
        this.playerId = playerId;
        this.worldId = worldId;
        this.startedAt = startedAt;
    }

    public UUID playerId() { return playerId; }
    public String worldId() { return worldId; }
    public long startedAt() { return startedAt; }
    public Phase phase() { return phase; }
}
