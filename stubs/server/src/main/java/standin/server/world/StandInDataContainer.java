// Stand-in server: a persistent data container in memory (entities, players, item meta).
package standin.server.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values are kept in their primitive form; reading with another primitive type throws, as in Paper. */
public final class StandInDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null key or value throws NullPointerException here, while Paper's container rejects
        // them with IllegalArgumentException.
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        values.put(key, type.toPrimitive(value, this));
    }

    @Override public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value))
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    @Override public synchronized Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    @Override public synchronized void remove(NamespacedKey key) { values.remove(key); }
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    /** Host plumbing (player data files): the String, Byte, Integer, Long and Double values as "namespace:key" -> "type:value". */
    public synchronized Map<String, String> toStrings() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            String type = v instanceof String ? "S" : v instanceof Byte ? "B" : v instanceof Integer ? "I"
                    : v instanceof Long ? "L" : v instanceof Double ? "D" : null;
            if (type != null) out.put(k.getNamespace() + ":" + k.getKey(), type + ":" + v);
        });
        return out;
    }

    /** Host plumbing: puts back what {@link #toStrings()} wrote. */
    public synchronized void putStrings(Map<String, String> saved) {
        saved.forEach((k, v) -> {
            int at = k.indexOf(':');
            String text = v.substring(2);
            Object value = switch (v.charAt(0)) {
                case 'B' -> Byte.valueOf(text);
                case 'I' -> Integer.valueOf(text);
                case 'L' -> Long.valueOf(text);
                case 'D' -> Double.valueOf(text);
                default -> text;
            };
            values.put(new NamespacedKey(k.substring(0, at), k.substring(at + 1)), value);
        });
    }

    public synchronized StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        values.forEach((k, v) -> copy.values.put(k, v instanceof StandInDataContainer c ? c.copy() : v));
        return copy;
    }

    @Override public synchronized boolean equals(Object o) {
        return o instanceof StandInDataContainer c && (c == this || values.equals(c.snapshot()));
    }

    private synchronized Map<NamespacedKey, Object> snapshot() { return new LinkedHashMap<>(values); }
    @Override public synchronized int hashCode() { return values.hashCode(); }
    @Override public synchronized String toString() { return values.toString(); }
}
