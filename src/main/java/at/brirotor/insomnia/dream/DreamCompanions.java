/*
 * Tracks dream parties in memory: each host's companions in join order, the reverse
 * companion-to-host index, and timed invites keyed by target and then host. Through invite and
 * accept, a player stays in at most one party, as host or companion but not both. Accept repeats
 * the busy checks because state can change after the invite. Invite and accept report short status
 * strings rather than throwing.
 */
package at.brirotor.insomnia.dream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

final class DreamCompanions {

    private final Map<UUID, LinkedHashSet<UUID>> companions = new HashMap<>();
    private final Map<UUID, UUID> hostOf = new HashMap<>();
    private final Map<UUID, Map<UUID, Long>> invites = new HashMap<>();

    /**
     * Example: ttlMillis 60000 at now 1000 expires after 61000. An unexpired invite from this host
     * gives "pending", while an expired one is overwritten.
     */
    String invite(UUID host, UUID target, long now, long ttlMillis, int max) {
        String result = eligibility(host, target, max);
        if (!result.equals("ok")) return result;
        if (invitesFor(target, now).contains(host)) return "pending";
        invites.computeIfAbsent(target, k -> new HashMap<>()).put(host, now + ttlMillis);
        return "ok";
    }

    String eligibility(UUID host, UUID target, int max) {
        if (host.equals(target)) return "self";
        if (hostOf.containsKey(host)) return "host-busy";
        if (hostOf.containsKey(target) || companions.containsKey(target)) return hostOf.get(target) != null
                && hostOf.get(target).equals(host) ? "already" : "target-busy";
        // A max of zero or below counts as one, so a host can always take one companion.
        if (companions.getOrDefault(host, new LinkedHashSet<>()).size() >= Math.max(1, max)) return "full";
        return "ok";
    }

    String accept(UUID target, UUID host, long now, int max) {
        Map<UUID, Long> mine = invites.get(target);
        Long until = mine == null ? null : mine.get(host);
        // An invite is still valid at exactly its expiry instant, matching the >= filter in
        // invitesFor.
        if (until == null || until < now) return "no-invite";
        if (hostOf.containsKey(host)) return "host-busy";
        if (hostOf.containsKey(target) || companions.containsKey(target)) return "target-busy";
        // A new set has size 0, so the full check below never leaves an empty set behind.
        LinkedHashSet<UUID> set = companions.computeIfAbsent(host, k -> new LinkedHashSet<>());
        if (set.size() >= Math.max(1, max)) return "full";
        set.add(target);
        hostOf.put(target, host);
        // Accepting drops every invite to this target, from all hosts.
        invites.remove(target);
        return "ok";
    }

    boolean decline(UUID target) {
        return invites.remove(target) != null;
    }

    /**
     * Expired entries are skipped but kept until accept, decline or leave removes them. The latest
     * expiry comes first, so with one shared TTL the newest invite leads.
     */
    List<UUID> invitesFor(UUID target, long now) {
        Map<UUID, Long> mine = invites.getOrDefault(target, Map.of());
        return mine.entrySet().stream()
                .filter(e -> e.getValue() >= now)
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .map(Map.Entry::getKey)
                .toList();
    }

    boolean shares(UUID host, UUID player) {
        return host != null && player != null && (host.equals(player) || host.equals(hostOf.get(player)));
    }

    Set<UUID> companionsOf(UUID host) {
        return Collections.unmodifiableSet(companions.getOrDefault(host, new LinkedHashSet<>()));
    }

    Optional<UUID> hostOf(UUID companion) {
        return Optional.ofNullable(hostOf.get(companion));
    }

    /**
     * Example: if A hosts B and C, leave(A) returns (A,B) and (A,C). leave(B) returns only (A,B),
     * and A keeps hosting C. Invites to and from the player are dropped too, and emptied invite
     * maps are pruned.
     */
    List<Map.Entry<UUID, UUID>> leave(UUID player) {
        List<Map.Entry<UUID, UUID>> ended = new ArrayList<>();
        UUID host = hostOf.remove(player);
        if (host != null) {
            Set<UUID> set = companions.get(host);
            if (set != null) {
                set.remove(player);
                if (set.isEmpty()) companions.remove(host);
            }
            ended.add(Map.entry(host, player));
        }
        Set<UUID> mine = companions.remove(player);
        if (mine != null) for (UUID companion : mine) {
            hostOf.remove(companion);
            ended.add(Map.entry(player, companion));
        }
        invites.remove(player);
        for (Map<UUID, Long> m : invites.values()) m.remove(player);
        invites.values().removeIf(Map::isEmpty);
        return ended;
    }

    void clear() {
        companions.clear();
        hostOf.clear();
        invites.clear();
    }
}
