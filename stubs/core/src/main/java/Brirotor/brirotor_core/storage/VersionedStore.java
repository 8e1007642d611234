// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** One JSON file holding {"schema": n, "data": root}; load/save fail unchecked. */
public final class VersionedStore<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .serializeSpecialFloatingPointValues().create();

    private final Path file;
    private final Class<T> type;
    private final int schema;
    private final Map<Integer, UnaryOperator<JsonObject>> migrations;
    private final Supplier<T> initial;

    VersionedStore(Path file, Class<T> type, int schema, Map<Integer, UnaryOperator<JsonObject>> migrations, Supplier<T> initial) {
        this.file = file;
        this.type = type;
        this.schema = schema;
        this.migrations = migrations;
        this.initial = initial;
    }

    /** The saved root (migrated to the current schema), or the initial root when there is no file. */
    public synchronized T load() {
        if (!Files.exists(file)) return initial.get();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            int version = root.get("schema").getAsInt();
            if (version > schema) throw new IllegalStateException(file + " has schema " + version + ", newer than " + schema);
            JsonElement data = root.get("data");
            for (int v = version; v < schema && data != null && data.isJsonObject(); v++) {
                UnaryOperator<JsonObject> step = migrations.get(v);
                if (step != null) data = step.apply(data.getAsJsonObject());
            }
            return GSON.fromJson(data, type);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not read " + file, failure);
        } catch (RuntimeException broken) {
            throw new IllegalStateException("Unreadable versioned store " + file + ": " + broken.getMessage(), broken);
        }
    }

    /** Writes the whole root atomically. */
    public synchronized void save(T root) {
        JsonObject out = new JsonObject();
        out.addProperty("schema", schema);
        out.add("data", GSON.toJsonTree(root, type));
        try {
            DataFiles.atomicWrite(file, GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not save " + file, failure);
        }
    }
}
