/*
 * Keeps per-player counts of nights slept and dreams had in memory, loaded once from a
 * VersionedStore and tidied at construction. night and dream both go through entry, which creates
 * the row on demand, refreshes the name and marks the ledger dirty; flush writes to the store only
 * when something has changed. The on supplier gates recording only, so reads and leaderboards keep
 * working while recording is switched off. topNights and topDreams share one ranking routine that
 * drops zero tallies and sorts in descending order.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.storage.VersionedStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.ToLongFunction;

/**
 * Per-player tallies of nights slept and dreams had, persisted in a
 * versioned store keyed by player UUID.
 */
public final class SleepCounts {

    public static final String FOLDER = "data";
    public static final String FILE = "sleep-counts.json";
    public static final int SCHEMA = 1;

    /**
     * Serialized row; name stays null until a non-blank name is recorded.
     */
    public static final class Entry {
        public String name;
        public long nights;
        public long dreams;
    }

    public static final class Data {
        public Map<String, Entry> players = new LinkedHashMap<>();
    }

    private final VersionedStore<Data> store;
    private final BooleanSupplier on;
    private final Data data;
    /**
     * Set by every recorded night or dream and cleared only after a successful save.
     */
    private boolean dirty;

    public SleepCounts(VersionedStore<Data> store, BooleanSupplier on) {
        this.store = Objects.requireNonNull(store, "store");
        // A null supplier means recording is always on.
        this.on = on == null ? () -> true : on;
        Data loaded = store.load();
        // A missing or malformed ledger makes construction fail instead of starting from an empty
        // one.
        if (loaded == null || loaded.players == null) {
            throw new IllegalStateException("Invalid sleep count ledger");
        }
        // Drops null rows and any key that is not a UUID, so top can parse every remaining key
        // with UUID.fromString without throwing.
        loaded.players.entrySet().removeIf(e -> e.getValue() == null || !uuid(e.getKey()));
        for (Entry entry : loaded.players.values()) {
            // Negative counts loaded from disk are clamped to zero.
            entry.nights = Math.max(0, entry.nights);
            entry.dreams = Math.max(0, entry.dreams);
        }
        this.data = loaded;
    }

    private static boolean uuid(String key) {
        try {
            UUID.fromString(key);
            return true;
        } catch (IllegalArgumentException notAPlayer) {
            return false;
        }
    }

    /**
     * Does nothing while recording is off; a null or blank name keeps the name already stored.
     */
    public void night(UUID player, String name) {
        if (!on.getAsBoolean()) return;
        entry(player, name).nights++;
    }

    public void dream(UUID player, String name) {
        if (!on.getAsBoolean()) return;
        entry(player, name).dreams++;
    }

    private Entry entry(UUID player, String name) {
        // Rows are keyed by the UUID's string form, the same form the constructor validates.
        Entry entry = data.players.computeIfAbsent(player.toString(), id -> new Entry());
        if (name != null && !name.isBlank()) entry.name = name;
        dirty = true;
        return entry;
    }

    /**
     * A player with no row counts as zero.
     */
    public long nights(UUID player) {
        Entry e = data.players.get(player.toString());
        return e == null ? 0 : e.nights;
    }

    public long dreams(UUID player) {
        Entry e = data.players.get(player.toString());
        return e == null ? 0 : e.dreams;
    }

    public record Row(UUID player, String name, long value) {
    }

    /** Only players with a non-zero tally are listed. */
    public List<Row> topNights(int n) {
        return top(n, e -> e.nights);
    }

    public List<Row> topDreams(int n) {
        return top(n, e -> e.dreams);
    }

    /**
     * For example, nights {A: 3, B: 0, C: 5} with n = 1 gives [C: 5]; B is left out for its zero,
     * and a row with no name is shown as "?".
     */
    private List<Row> top(int n, ToLongFunction<Entry> value) {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, Entry> e : data.players.entrySet()) {
            long v = value.applyAsLong(e.getValue());
            if (v > 0) rows.add(new Row(UUID.fromString(e.getKey()),
                    e.getValue().name == null ? "?" : e.getValue().name, v));
        }
        // List.sort is stable, so equal tallies keep the map's iteration order.
        rows.sort(Comparator.comparingLong(Row::value).reversed());
        // The result may be a subList view of rows rather than a separate list; n = 0 gives an
        // empty list.
        return rows.size() > n ? rows.subList(0, n) : rows;
    }

    /** Saves the ledger only when something changed since the last save. */
    public void flush() {
        if (!dirty) return;
        // dirty is cleared only after save returns, so if save throws the flag stays set and the
        // next flush tries again.
        store.save(data);
        dirty = false;
    }
}
