/*
 * Keeps a bounded in-memory timeline of fatigue and debt values per player. The timeline mixes
 * periodic "sample" entries with named markers, and Gson turns it into JSON and back so it can be
 * saved and restored. The map is not synchronized.
 */
package at.brirotor.insomnia.service;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayerInsightHistory {

    public static final int MAX_ENTRIES = 24;

    public record Entry(long atMillis, double fatigue, double debt, String marker) {
    }

    private final Map<UUID, Deque<Entry>> entries = new HashMap<>();

    /**
     * At most one sample per minute, measured from the last entry of any kind: with the last entry
     * at 100_000, a call at 159_999 is dropped and one at 160_000 is kept.
     */
    public void sample(UUID player, long atMillis, double fatigue, double debt) {
        var history = entries.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        var last = history.peekLast();
        if (last != null && atMillis - last.atMillis() < 60_000L) {
            return;
        }
        add(player, new Entry(atMillis, fatigue, debt, "sample"));
    }

    public void mark(UUID player, long atMillis, double fatigue, double debt, String marker) {
        add(player, new Entry(atMillis, fatigue, debt, marker));
    }

    private void add(UUID player, Entry entry) {
        var history = entries.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        // Samples keep at most a third of the slots; the oldest sample goes first.
        history.addLast(entry);
        // At most one entry is removed per add. A ninth sample (24 / 3 = 8) evicts the oldest
        // sample. Going past 24 entries also evicts the oldest sample, or the oldest entry if no
        // samples are left.
        if (history.size() > MAX_ENTRIES
                || entry.marker().equals("sample") && history.stream().filter(row -> row.marker().equals("sample")).count() > MAX_ENTRIES / 3) {
            var sample = history.stream().filter(row -> row.marker().equals("sample")).findFirst().orElse(null);
            if (sample != null) {
                history.remove(sample);
            } else {
                history.removeFirst();
            }
        }
    }

    public List<Entry> recent(UUID player) {
        var history = entries.get(player);
        // Returns an immutable copy, so callers never see later changes.
        return history == null ? List.of() : List.copyOf(new ArrayList<>(history));
    }

    private static final Gson JSON = new Gson();

    public String encode(UUID player) {
        return JSON.toJson(recent(player));
    }

    /**
     * Restore history that a previous run persisted. Restored entries are
     * appended and pass through the normal caps.
     */
    public void restore(UUID player, String saved) {
        // Null, blank or input over 65_536 characters is ignored. Restored rows are appended after
        // any existing entries. Rows without a marker are skipped because add compares markers.
        if (saved == null || saved.isBlank() || saved.length() > 65_536) {
            return;
        }
        try {
            Entry[] rows = JSON.fromJson(saved, Entry[].class);
            if (rows == null) {
                return;
            }
            for (Entry row : rows) {
                if (row != null && row.marker() != null) {
                    add(player, row);
                }
            }
        } catch (JsonParseException ignored) {
            // Unreadable history is ignored.
        }
    }

    public void forget(UUID player) {
        entries.remove(player);
    }
}
