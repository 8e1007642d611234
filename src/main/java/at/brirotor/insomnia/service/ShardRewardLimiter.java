/*
 * Limits rewards per owner over a sliding time window, keeping each owner's award times oldest
 * first in a deque. chance, prune and count each drop times at least windowMillis old from the
 * head before using the rest, so awarded must get non-decreasing times. chance turns the remaining
 * count into a probability, and awarded records a granted reward.
 */
package at.brirotor.insomnia.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ShardRewardLimiter {
    private final Map<UUID, Deque<Long>> awarded = new HashMap<>();

    double chance(UUID owner, long now, long windowMillis, int cap, int diminishAfter) {
        Deque<Long> times = awarded.computeIfAbsent(owner, ignored -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= windowMillis) {
            times.removeFirst();
        }
        int count = times.size();
        // A cap of zero or less always yields zero.
        if (cap <= count) {
            return 0D;
        }
        if (count < diminishAfter) {
            return 1D;
        }
        // Halves with each award past the threshold, e.g. diminishAfter 2 and count 3 gives 0.5^2
        // = 0.25.
        return Math.pow(0.5D, count - diminishAfter + 1);
    }

    void awarded(UUID owner, long now) {
        awarded.computeIfAbsent(owner, ignored -> new ArrayDeque<>()).addLast(now);
    }

    /**
     * Also drops owners whose deques end up empty, including the empty ones chance creates without
     * any award.
     */
    void prune(long now, long windowMillis) {
        awarded.entrySet().removeIf(entry -> {
            Deque<Long> times = entry.getValue();
            while (!times.isEmpty() && now - times.peekFirst() >= windowMillis) {
                times.removeFirst();
            }
            return times.isEmpty();
        });
    }

    int count(UUID owner, long now, long windowMillis) {
        Deque<Long> times = awarded.get(owner);
        if (times == null) {
            return 0;
        }
        while (!times.isEmpty() && now - times.peekFirst() >= windowMillis) {
            times.removeFirst();
        }
        if (times.isEmpty()) {
            awarded.remove(owner);
        }
        return times.size();
    }
}
