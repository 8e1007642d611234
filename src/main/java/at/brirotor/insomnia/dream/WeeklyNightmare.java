/*
 * Splits time into weeks starting Monday 00:00 UTC, picks a week's modifiers deterministically
 * from a seed, and keeps a per-week leaderboard of best clear times. A Board belongs to one week:
 * roll clears it when the week number changes, and record keeps each player's lowest positive
 * time. top and rank sort by time and then by name, while encode and decode turn the board into a
 * map of strings and back.
 */
package at.brirotor.insomnia.dream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public final class WeeklyNightmare {
    public enum Modifier {
        SWIFT, ARMORED, FEROCIOUS, HORDE, DARKNESS;

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    static final long DAY = 86_400_000L;
    static final long WEEK = 7 * DAY;
    // 1970-01-01 was Thursday; add 4 days so weeks start Monday 00:00 UTC.
    private static final long MONDAY_OFFSET = 4 * DAY;

    private WeeklyNightmare() {}

    public static long week(long millis) {
        // floorDiv keeps times before the first Monday in negative weeks: MONDAY_OFFSET - 1 gives
        // week -1, where plain division would give 0.
        return Math.floorDiv(millis - MONDAY_OFFSET, WEEK);
    }

    public static long weekEnd(long week) {
        // Returns the first millisecond of the following week, so week(weekEnd(w)) is w + 1.
        return (week + 1) * WEEK + MONDAY_OFFSET;
    }

    public static List<Modifier> modifiers(long week, long seed, int count) {
        List<Modifier> all = new ArrayList<>(List.of(Modifier.values()));
        // The Random is seeded from both seed and week, so equal inputs produce the same shuffle
        // and thus the same modifiers.
        Collections.shuffle(all, new Random(seed * 31 + week * -7046029254386353131L));
        // count is clamped to 1..5, so 0 yields one modifier and 9 yields all five.
        return List.copyOf(all.subList(0, Math.clamp(count, 1, all.size())));
    }

    public static final class Board {
        private long week;
        private final Map<UUID, Long> best = new HashMap<>();
        private final Map<UUID, String> names = new HashMap<>();

        public Board(long week) { this.week = week; }

        public long week() { return week; }

        public boolean roll(long currentWeek) {
            if (currentWeek == week) return false;
            week = currentWeek;
            best.clear();
            names.clear();
            return true;
        }

        public boolean cleared(UUID player) { return best.containsKey(player); }

        public OptionalLong best(UUID player) {
            Long time = best.get(player);
            return time == null ? OptionalLong.empty() : OptionalLong.of(time);
        }

        /**
         * Times of zero or less are ignored entirely. Otherwise the name is updated even when the
         * time does not improve, and an equal time is not a new best.
         */
        public boolean record(UUID player, String name, long millis) {
            if (millis <= 0) return false;
            Long old = best.get(player);
            names.put(player, name == null ? "?" : name);
            if (old != null && old <= millis) return false;
            best.put(player, millis);
            return true;
        }

        public int rank(UUID player) {
            List<Entry> all = top(Integer.MAX_VALUE);
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).player().equals(player)) return i + 1;
            }
            // Ranks are 1-based; 0 means the player has no recorded time.
            return 0;
        }

        public List<Entry> top(int limit) {
            return best.entrySet().stream()
                    .map(e -> new Entry(e.getKey(),
                            names.getOrDefault(e.getKey(), "?"), e.getValue()))
                    .sorted(Comparator.comparingLong(Entry::millis)
                            .thenComparing(Entry::name))
                    .limit(Math.max(0, limit))
                    .toList();
        }

        public int size() { return best.size(); }

        public Map<String, String> encode() {
            Map<String, String> out = new TreeMap<>();
            best.forEach((id, time) -> out.put(id.toString(),
                    time + " " + names.getOrDefault(id, "?")));
            return out;
        }

        public static Board decode(long week, Map<String, String> stored) {
            Board board = new Board(week);
            if (stored == null) return board;
            // Values are "time name" split at the first space, so names may contain spaces. A
            // missing name becomes "?", and entries with a bad UUID or number are skipped.
            stored.forEach((id, value) -> {
                try {
                    int space = value.indexOf(' ');
                    long time = Long.parseLong(space < 0 ? value : value.substring(0, space));
                    board.record(UUID.fromString(id),
                            space < 0 ? "?" : value.substring(space + 1), time);
                } catch (RuntimeException ignored) {}
            });
            return board;
        }
    }

    public record Entry(UUID player, String name, long millis) {}

    public static String format(long millis) {
        // Truncates to tenths of a second: 83456 ms gives 834 tenths and "1:23.4"; negative input
        // shows 0:00.0.
        long tenths = Math.max(0, millis) / 100;
        return (tenths / 600) + ":"
                + String.format(Locale.ROOT, "%02d", (tenths / 10) % 60) + "."
                + (tenths % 10);
    }
}
