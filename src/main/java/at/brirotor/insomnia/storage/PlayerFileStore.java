/*
 * Keeps the whole player ledger in memory as one loaded root object and saves it back through the
 * versioned store. The constructor loads it once and rejects a ledger where any entry is null or
 * keyed by a string other than its record's UUID. After that, `read` and `readAll` serve from
 * memory. `put` stages records without saving and marks the store pending. `write` merges records
 * and always saves the full root. `flush` saves only when staged changes exist, so callers can
 * batch several `put` calls behind one save.
 */
package at.brirotor.insomnia.storage;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.storage.VersionedStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * File-backed player state stored through a versioned store.
 */
public final class PlayerFileStore {

    public static final String FOLDER = "data";
    public static final String FILE = "fatigue.yml";
    public static final int SCHEMA = 1;

    private final VersionedStore<PlayerFile> store;
    private final PlayerFile state;
    private boolean pending;

    /** Schema-owning ledger root. */
    public static final class PlayerFile {
        public Map<String, PlayerRecord> players = new LinkedHashMap<>();
    }

    /**
     * Fails fast: a null root, a null map, or any mismatched entry throws, and the store is never
     * built from a partly valid ledger.
     */
    public PlayerFileStore(VersionedStore<PlayerFile> store) {
        this.store = Objects.requireNonNull(store, "store");
        PlayerFile loaded = store.load();
        if (loaded == null || loaded.players == null) {
            throw new IllegalStateException("Invalid fatigue player ledger");
        }
        for (var entry : loaded.players.entrySet()) {
            PlayerRecord record = entry.getValue();
            // An entry is valid only when its key is exactly `record.uuid().toString()`, the same
            // form `put` and `write` use as the key.
            if (record == null || record.uuid() == null || !record.uuid().toString().equals(entry.getKey())) {
                throw new IllegalStateException("Invalid fatigue player record: " + entry.getKey());
            }
        }
        this.state = loaded;
    }

    public static PlayerFileStore open(JavaPlugin plugin, API core) throws Exception {
        return new PlayerFileStore(core.data().versioned().open(
                plugin, core, FOLDER, FILE, PlayerFile.class, SCHEMA, Map.of(), PlayerFile::new));
    }

    /** Whether the ledger file exists in the given data folder. */
    public static boolean exists(Path dataFolder) {
        return Files.isRegularFile(dataFolder.resolve(FOLDER).resolve(FILE));
    }

    /** Read-only lookup; null when absent or stored under a mismatching key. */
    public PlayerRecord read(UUID uuid) {
        PlayerRecord record = state.players.get(uuid.toString());
        // The map hit is also checked against the record's own UUID, so a record filed under a
        // foreign key reads as absent.
        return record != null && uuid.equals(record.uuid()) ? record : null;
    }

    /** All persisted records, skipping malformed entries. */
    public List<PlayerRecord> readAll() {
        List<PlayerRecord> out = new ArrayList<>();
        for (var entry : state.players.entrySet()) {
            PlayerRecord record = entry.getValue();
            // Applies the same key-equals-UUID test as the constructor and `read`, so all three
            // agree on which entries count.
            if (record != null && record.uuid() != null && record.uuid().toString().equals(entry.getKey())) {
                out.add(record);
            }
        }
        return out;
    }

    public void write(Collection<PlayerRecord> records) {
        // An empty call still saves when earlier `put` calls are pending; that is how `flush`
        // forces a save with `List.of()`.
        if (records.isEmpty() && !pending) return;
        for (PlayerRecord record : records) state.players.put(record.uuid().toString(), record);
        store.save(state);
        // The pending flag is cleared only after `store.save` returns, so if the save throws, the
        // staged records stay pending.
        pending = false;
    }

    public void put(Collection<PlayerRecord> records) {
        if (records.isEmpty()) return;
        for (PlayerRecord record : records) state.players.put(record.uuid().toString(), record);
        // Only memory changes here; nothing reaches disk until `write` or `flush`.
        pending = true;
    }

    public boolean pending() { return pending; }

    public void flush() {
        if (pending) {
            write(List.of());
        }
    }
}
