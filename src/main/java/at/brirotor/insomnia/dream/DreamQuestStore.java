/*
 * Persists dream quest progress per player and a queue of earned rewards in one VersionedStore
 * ledger. Each change copies the ledger, saves the copy and only then swaps it in, so a failed
 * save leaves memory at the last saved state. Stages 0, 2 and 4 are cleared by dungeons through
 * complete or delivered. Stages 1 and 3 are left through choose, which sets the path and then the
 * decision.
 */
package at.brirotor.insomnia.dream;

import Brirotor.brirotor_core.storage.VersionedStore;

import at.brirotor.insomnia.dream.world.DreamLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class DreamQuestStore {

    private final VersionedStore<Data> store;
    private Data data;

    public enum Path { NONE, MERCY, COURAGE }

    public enum Decision { NONE, RESTORE, MASTER }

    public record Progress(int stage, Path path, Decision decision, boolean active) {

        public static final Progress NEW = new Progress(0, Path.NONE, Decision.NONE, false);

        /**
         * The path must be set exactly from stage 2 on and the decision exactly from stage 4 on:
         * (2, MERCY, NONE) passes, but (4, MERCY, NONE) throws.
         */
        public Progress {
            if (stage < 0 || stage > 5 || path == null || decision == null || (stage < 2) != (path == Path.NONE)
                    || (stage < 4) != (decision == Decision.NONE)) throw new IllegalArgumentException("Invalid dream quest progress");
        }

        public boolean finished() {
            return stage == 5;
        }

        public List<String> actions() {
            if (finished()) return List.of("status");
            if (!active) return List.of("status", "start");
            return switch (stage) {
                case 1 -> List.of("status", "pause", "mercy", "courage");
                case 3 -> List.of("status", "pause", "restore", "master");
                default -> List.of("status", "pause");
            };
        }

        public String ending() {
            if (!finished()) return "none";
            return path == Path.MERCY ? decision == Decision.RESTORE ? "guardian" : "wanderer"
                    : decision == Decision.RESTORE ? "liberator" : "sovereign";
        }

        /**
         * Returns null at choice stages 1 and 3 and at stage 5; the dungeons for stages 2 and 4
         * swap depending on the chosen path.
         */
        public DreamLayout.DungeonType required() {
            return switch (stage) {
                case 0 -> DreamLayout.DungeonType.CRYSTAL_VAULT;
                case 2 -> path == Path.MERCY ? DreamLayout.DungeonType.CLOUD_RUINS : DreamLayout.DungeonType.NIGHTMARE_KEEP;
                case 4 -> path == Path.MERCY ? DreamLayout.DungeonType.NIGHTMARE_KEEP : DreamLayout.DungeonType.CLOUD_RUINS;
                default -> null;
            };
        }
    }

    public record Stack(String material, int amount) {
    }

    public record Earned(UUID player, String receipt, String dungeon,
                         DreamLayout.DungeonType type, int chapter, List<Stack> items) {
    }

    /**
     * Players are keyed by UUID string and rewards by receipt; insertion order is kept, so pending
     * lists rewards in the order they were queued.
     */
    public static final class Data {
        public Map<String, Progress> players = new LinkedHashMap<>();
        public Map<String, Earned> rewards = new LinkedHashMap<>();
    }

    /**
     * The copy is shallow: Progress and Earned values are shared with the current data, not
     * duplicated.
     */
    private Data copy() {
        Data next = new Data();
        next.players.putAll(data.players);
        next.rewards.putAll(data.rewards);
        return next;
    }

    public List<Earned> pending() {
        return List.copyOf(data.rewards.values());
    }

    /** Journals an earned reward unless its receipt is already queued. */
    public void enqueue(Earned reward) {
        if (data.rewards.containsKey(reward.receipt())) return;
        Data next = copy();
        next.rewards.put(reward.receipt(), reward);
        store.save(next);
        data = next;
    }

    public void delivered(Earned reward) {
        // A receipt that is not queued returns early, so delivering the same reward twice advances
        // the stage at most once.
        if (!data.rewards.containsKey(reward.receipt())) return;
        Data next = copy();
        Progress p = progress(reward.player());
        // Advances only when the reward's chapter is the current stage and its type is the dungeon
        // that stage requires. For example, stage 2 on MERCY with a CLOUD_RUINS reward goes to
        // stage 3; otherwise the reward is only dequeued.
        if (p.stage() == reward.chapter() && reward.type() != null && p.required() == reward.type())
            next.players.put(reward.player().toString(), new Progress(p.stage() + 1, p.path(), p.decision(), p.active()));
        next.rewards.remove(reward.receipt());
        store.save(next);
        data = next;
    }

    public DreamQuestStore(VersionedStore<Data> store) {
        this.store = Objects.requireNonNull(store);
        data = store.load();
        // A missing rewards map is repaired, but a missing players map or more than 100 000
        // entries is refused. Rebuilding each Progress reruns its checks, and UUID.fromString
        // rejects bad keys, so a corrupt entry fails here rather than later.
        if (data.rewards == null) data.rewards = new LinkedHashMap<>();
        if (data.players == null || data.players.size() > 100_000) throw new IllegalStateException("Invalid dream quest ledger");
        data.players.forEach((id, p) -> {
            UUID.fromString(id);
            new Progress(p.stage(), p.path(), p.decision(), p.active());
        });
    }

    public Progress progress(UUID player) {
        // Unknown players get Progress.NEW, which is not stored until their state first changes.
        return data.players.getOrDefault(player.toString(), Progress.NEW);
    }

    public Progress setActive(UUID player, boolean active) {
        Progress old = progress(player);
        if (old.finished() || old.active() == active) return old;
        return save(player, new Progress(old.stage(), old.path(), old.decision(), active));
    }

    public Progress choose(UUID player, String choice) {
        Progress old = progress(player);
        if (!old.active()) return old;
        // Choices match case-sensitively and are then uppercased for the enum lookup, so "mercy"
        // becomes Path.MERCY. Any other choice, or a wrong stage, returns the old progress
        // unsaved.
        if (old.stage() == 1 && (choice.equals("mercy") || choice.equals("courage")))
            return save(player, new Progress(2, Path.valueOf(choice.toUpperCase(Locale.ROOT)), Decision.NONE, true));
        if (old.stage() == 3 && (choice.equals("restore") || choice.equals("master")))
            return save(player, new Progress(4, old.path(), Decision.valueOf(choice.toUpperCase(Locale.ROOT)), true));
        return old;
    }

    public boolean complete(UUID player, DreamLayout.DungeonType dungeon) {
        Objects.requireNonNull(dungeon, "dungeon");
        Progress old = progress(player);
        // Example: an active player at stage 0 completing CRYSTAL_VAULT moves to stage 1; any
        // other dungeon returns false without saving.
        if (!old.active() || old.required() != dungeon) return false;
        save(player, new Progress(old.stage() + 1, old.path(), old.decision(), true));
        return true;
    }

    private Progress save(UUID player, Progress next) {
        // The 100 000 cap only blocks adding new players; existing entries can still be updated
        // when the ledger is full.
        if (data.players.size() >= 100_000 && !data.players.containsKey(player.toString())) throw new IllegalStateException("Dream quest ledger full");
        Data copy = copy();
        copy.players.put(player.toString(), next);
        store.save(copy);
        data = copy;
        return next;
    }

    public static String rewardId(UUID player) {
        return "dreamquest/v1/" + player;
    }
}
