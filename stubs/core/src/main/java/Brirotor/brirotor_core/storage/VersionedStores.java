// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.storage;

import Brirotor.brirotor_core.API;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import org.bukkit.plugin.Plugin;

/** Opens versioned JSON stores at {@code <plugin data folder>/<folder>/<fileName>}. */
public class VersionedStores {
    VersionedStores() {}

    /**
     * @param migrations steps keyed by the version they upgrade from (stored data older than
     *                   schemaVersion runs them in order)
     * @param initial    the root used while the file does not exist
     */
    public <T> VersionedStore<T> open(Plugin plugin, API api, String folder, String fileName, Class<T> type,
                                      int schemaVersion, Map<Integer, UnaryOperator<JsonObject>> migrations,
                                      Supplier<T> initial) throws IOException {
        Path dir = plugin.getDataFolder().toPath().resolve(folder);
        Files.createDirectories(dir);
        return new VersionedStore<>(dir.resolve(fileName), type, schemaVersion, Map.copyOf(migrations), initial);
    }
}
