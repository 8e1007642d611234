/*
 * Checks the per-owner limiter on echo shard awards: each award reported through awarded halves
 * the chance that chance returns, the chance falls to 0 once the cap of 3 awards lies inside the
 * window, and an award leaves the count exactly one window after it was made.
 */
package at.brirotor.insomnia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ShardRewardLimiterTest {
    @Test
    void echoShardsThinOutAfterTheFirstAndStopAtTheCapUntilTheWindowPasses() {
        ShardRewardLimiter limiter = new ShardRewardLimiter();
        UUID owner = UUID.randomUUID();
        long window = 900_000L;
        assertEquals(1.0, limiter.chance(owner, 0, window, 3, 1));
        limiter.awarded(owner, 0);
        assertEquals(0.5, limiter.chance(owner, 1_000, window, 3, 1));
        limiter.awarded(owner, 1_000);
        assertEquals(0.25, limiter.chance(owner, 2_000, window, 3, 1));
        limiter.awarded(owner, 2_000);
        assertEquals(0.0, limiter.chance(owner, 3_000, window, 3, 1), "cap of 3 reached");
        assertEquals(1.0, limiter.chance(UUID.randomUUID(), 3_000, window, 3, 1), "per owner");
        // the first award drops out exactly one window later
        assertEquals(2, limiter.count(owner, window, window));
        // The awards at 1 000 and 2 000 are still inside the window, so the chance is halved
        // twice: 1.0, then 0.5, then 0.25.
        assertEquals(0.25, limiter.chance(owner, window, window, 3, 1));
        limiter.prune(window + 2_000, window);
        // At window + 2 000 the award made at 2 000 is exactly one window old, so even the newest
        // has dropped out and this owner has none left.
        assertEquals(0, limiter.count(owner, window + 2_000, window));
    }
}
