// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import Brirotor.brirotor_core.BrirotorCore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** In-memory placeholder registry; namespaces of disabled plugins are ignored until registered again. */
public class PlaceholderService implements PlaceholderInterface {
    private static final Pattern TOKEN = Pattern.compile("%([A-Za-z0-9_.-]+)%");

    private final Map<String, Namespace> namespaces = new ConcurrentHashMap<>();

    public PlaceholderService(BrirotorCore core) {
    }

    @Override
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        String id = namespace.toLowerCase(Locale.ROOT);
        Namespace ns = namespaces.computeIfAbsent(id, ignored -> new Namespace(id, owner));
        if (!ns.owner.getName().equals(owner.getName()) && ns.owner.isEnabled())
            throw new IllegalStateException("Placeholder namespace '" + id + "' belongs to " + ns.owner.getName());
        ns.owner = owner;
        return ns;
    }

    @Override
    public Optional<PlaceholderNamespace> namespace(String namespace) {
        return Optional.ofNullable(namespaces.get(namespace.toLowerCase(Locale.ROOT)));
    }

    @Override
    public String resolve(String text, OfflinePlayer player) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = value(matcher.group(1), player);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    @Override
    public List<RankingSource.Row> top(String namespace, String ranking, int limit) {
        Namespace ns = namespaces.get(namespace.toLowerCase(Locale.ROOT));
        Ranking found = ns == null || !ns.owner.isEnabled() ? null : ns.rankings.get(ranking);
        if (found == null || limit <= 0) return List.of();
        List<RankingSource.Row> rows = found.source().top(limit);
        return rows == null ? List.of() : rows.stream().limit(limit).toList();
    }

    /** The text of one placeholder name (without %), or null when unknown. */
    private String value(String name, OfflinePlayer player) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (Namespace ns : namespaces.values()) {
            if (!ns.owner.isEnabled() || !lower.startsWith(ns.id + "_")) continue;
            String key = name.substring(ns.id.length() + 1);
            PlaceholderValue value = ns.values.get(key);
            if (value != null) {
                Object result = player == null ? null : value.valueFor(player);
                return result == null ? "" : String.valueOf(result);
            }
            // top_<ranking>_<n>_<name|value>
            String[] parts = key.split("_");
            if (parts.length < 4 || !parts[0].equals("top")) continue;
            String field = parts[parts.length - 1];
            String ranking = String.join("_", List.of(parts).subList(1, parts.length - 2));
            int place;
            try { place = Integer.parseInt(parts[parts.length - 2]); } catch (NumberFormatException bad) { continue; }
            if (!ns.rankings.containsKey(ranking) || place < 1 || !(field.equals("name") || field.equals("value"))) continue;
            List<RankingSource.Row> rows = top(ns.id, ranking, place);
            if (rows.size() < place) return "";
            RankingSource.Row row = rows.get(place - 1);
            return field.equals("name") ? row.name() : Long.toString(row.value());
        }
        return null;
    }

    private record Ranking(RankingInfo info, RankingSource source) {
    }

    private static final class Namespace implements PlaceholderNamespace {
        final String id;
        final Map<String, PlaceholderValue> values = new ConcurrentHashMap<>();
        final Map<String, Ranking> rankings = new ConcurrentHashMap<>();
        volatile Plugin owner;

        Namespace(String id, Plugin owner) {
            this.id = id;
            this.owner = owner;
        }

        @Override
        public PlaceholderNamespace add(PlaceholderValue value) {
            values.put(value.key(), value);
            return this;
        }

        @Override
        public PlaceholderNamespace ranking(String id, RankingInfo info, RankingSource source) {
            rankings.put(id, new Ranking(info, source));
            return this;
        }

        @Override
        public PlaceholderNamespace removeRanking(String id) {
            rankings.remove(id);
            return this;
        }
    }
}
