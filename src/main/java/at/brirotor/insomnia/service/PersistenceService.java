/*
 * Persists per-player fatigue state through one of two back ends: a synchronous file store when no
 * storage settings were given, or a SQL store that is opened and driven on a single daemon thread.
 * loadStorage must run before any load or save. In SQL mode, loads claim the player on the
 * database thread, retry while the claim is busy or failing, and pass the state back through the
 * main-thread executor. Saves snapshot records on the caller's thread and write them on the
 * database thread. Departing players whose write fails or is rejected go into a quit journal file,
 * which is replayed later.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.storage.VersionedStore;

import at.brirotor.insomnia.core.CoreBridge;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.storage.PlayerFileStore;
import at.brirotor.insomnia.storage.PlayerRecord;
import at.brirotor.insomnia.storage.SqlPlayerStore;
import at.brirotor.insomnia.storage.StorageSettings;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.bukkit.plugin.Plugin;

public final class PersistenceService {
    /**
     * Number of tries for the one-time import in open and for each batched write in write before
     * the failure is reported.
     */
    private static final int WRITE_ATTEMPTS = 3;
    /**
     * Delay between load attempts while another server still holds the claim; load failures use a
     * separate backoff counted in seconds.
     */
    private static final long LOAD_RETRY_MILLIS = 500;

    /**
     * A departed player's last record, tagged with the claim token of the run that wrote it, so a
     * later replay can reconcile against that token.
     */
    public record Departed(String token, PlayerRecord record) {
    }

    /**
     * Journal content saved as JSON: players holds departures whose write failed and that wait for
     * replay; conflicts holds records the store rejected or refused on reconcile, kept in the file
     * and never replayed.
     */
    public static final class QuitJournal {
        public Map<UUID, Departed> players = new LinkedHashMap<>();
        public Map<UUID, Departed> conflicts = new LinkedHashMap<>();
    }

    private final Plugin plugin;
    private final CoreBridge core;
    private final Callable<PlayerFileStore> files;
    private final StorageSettings settings;
    private final CompletableFuture<Optional<DataSource>> pool;
    private final Executor mainThread;
    private final Consumer<String> onFailure;
    /**
     * Random per instance; it is handed to SqlPlayerStore and copied into every Departed, so each
     * run's claims carry their own token.
     */
    private final String token = UUID.randomUUID().toString();
    /** Pending load per player; cancelling one stops its retries. */
    private final ConcurrentMap<UUID, Object> loads = new ConcurrentHashMap<>();

    /**
     * Removing the entry makes the identity check in attemptLoad fail on its next run, which stops
     * the retries. A result already queued on the main thread still reaches its callback.
     */
    public void cancelLoad(UUID uuid) {
        loads.remove(uuid);
    }

    /**
     * Set only in SQL mode, by loadStorage; its single thread serializes all store access, replays
     * and journal writes.
     */
    private ScheduledExecutorService io;
    /**
     * Completes with the opened store, or exceptionally; every database task is chained off it.
     */
    private CompletableFuture<SqlPlayerStore> ready;
    private PlayerFileStore yaml;

    /**
     * Stays null until a journal file exists at startup or a departure has to be journaled.
     */
    private VersionedStore<QuitJournal> journal;

    /**
     * In file mode, the minimum age of the first pending put before flushPending writes; in SQL
     * mode, the minimum spacing between replay retries.
     */
    static final long QUIT_WRITE_DELAY_MILLIS = 5_000;
    private QuitJournal departures = new QuitJournal();
    /**
     * Volatile because it is set on the database thread and read by flushPending on the main
     * thread.
     */
    private volatile boolean needsReplay;
    /**
     * Time of the first put since the last flush; used only in file mode.
     */
    private long pendingSince;
    private long nextReplay;

    /**
     * The table prefix and server id are part of the name, so each combination keeps its own
     * journal.
     */
    private String journalFile() {
        return "quit-" + settings.tablePrefix() + "-" + settings.serverId() + ".json";
    }

    /**
     * Safe to call repeatedly. A missing conflicts map is replaced with an empty one, but a
     * missing players map is treated as corrupt. departures and journal are assigned only after
     * both checks, so a failure leaves the in-memory journal as it was.
     */
    private void openJournal() {
        if (journal != null) return;
        try {
            var opened = core.api().data().versioned().open(
                    plugin, core.api(), "data", journalFile(), QuitJournal.class, 1, Map.of(), QuitJournal::new);
            var saved = opened.load();
            if (saved.conflicts == null) saved.conflicts = new LinkedHashMap<>();
            if (saved.players == null) throw new IllegalStateException("Invalid departing player journal");
            departures = saved;
            journal = opened;
        } catch (Exception failure) {
            throw new IllegalStateException("Could not open " + journalFile(), failure);
        }
    }

    /**
     * Must run on the database thread with the journal open. Each pending departure is reconciled
     * once with its original token; a refused one moves to conflicts. If reconcile throws, the
     * remaining entries stay in players and needsReplay stays set, so the next call resumes.
     */
    private void replay(SqlPlayerStore store) throws SQLException {
        if (departures.players.isEmpty()) {
            // Covers a pass whose final save threw: players is already empty in memory, but the
            // file still lists them, so the empty journal is written once.
            if (needsReplay) journal.save(departures);
            needsReplay = false;
            return;
        }
        // Iterates over a copy because entries are removed inside the loop.
        for (var entry : List.copyOf(departures.players.entrySet())) {
            var old = entry.getValue();
            if (!store.reconcile(old.record(), old.token(), System.currentTimeMillis())) {
                departures.conflicts.put(entry.getKey(), old);
                core.high("Quit claim for " + entry.getKey() + " expired. Latest local values retained in "
                        + journalFile());
            }
            departures.players.remove(entry.getKey());
        }
        journal.save(departures);
        needsReplay = false;
    }
    /**
     * File mode: every SQL field stays null, so synchronous() returns true.
     */
    public PersistenceService(Plugin plugin, CoreBridge core, Callable<PlayerFileStore> files) {
        this(plugin, core, files, null, null, null, null);
    }

    private PersistenceService(Plugin plugin, CoreBridge core, Callable<PlayerFileStore> files,
                               StorageSettings settings, CompletableFuture<Optional<DataSource>> pool,
                               Executor mainThread, Consumer<String> onFailure) {
        this.plugin = plugin;
        this.core = core;
        this.files = files;
        this.settings = settings;
        this.pool = pool;
        this.mainThread = mainThread;
        this.onFailure = onFailure;
    }

    /**
     * SQL mode: a non-null settings makes synchronous() false and selects the asynchronous paths.
     */
    public static PersistenceService mysql(Plugin plugin, CoreBridge core, Callable<PlayerFileStore> files,
                                           StorageSettings settings, CompletableFuture<Optional<DataSource>> pool,
                                           Executor mainThread, Consumer<String> onFailure) {
        return new PersistenceService(plugin, core, files, settings, pool, mainThread, onFailure);
    }

    public boolean synchronous() {
        return settings == null;
    }

    /**
     * Call once before any other storage method. In file mode, an open failure propagates to the
     * caller. In SQL mode, failures surface through ready and onFailure.
     */
    public void loadStorage() {
        if (synchronous()) {
            yaml = openFiles();
            return;
        }
        List<PlayerRecord> legacy = new ArrayList<>();
        // Legacy file records are read on the calling thread before the database thread exists,
        // and are handed to open for the one-time import.
        if (PlayerFileStore.exists(plugin.getDataFolder().toPath())) {
            legacy.addAll(openFiles().readAll());
        }
        var executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "BrirotorInsomnia-DB");
            thread.setDaemon(true);
            return thread;
        });
        // Delayed tasks such as load retries are dropped at shutdown so awaitTermination does not
        // wait for them; tasks already queued with execute, such as writes, still run.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        io = executor;
        // open runs on io once the pool future completes; if the pool future fails, ready fails
        // with the same cause.
        ready = pool.thenApplyAsync(source -> open(source, legacy), io);
        ready.whenComplete((store, failure) -> {
            if (failure == null) return;
            // Unwraps CompletionException so the log shows the real cause, such as the
            // IllegalStateException for an empty source or the SQLException that open wraps.
            Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                    ? failure.getCause() : failure;
            String reason = cause.getClass().getSimpleName() + ": " + cause.getMessage();
            core.high("MySQL storage unavailable (" + reason
                    + "). storage.type is mysql, so nothing is written to the file store"
                    + " instead; fix Core's database.shared and restart.");
            // onFailure runs on the main thread; no fallback to the file store is made.
            mainThread.execute(() -> onFailure.accept(reason));
        });
    }

    /** Runs on the database thread: migrate, replay the quit journal, import the
     *  file store once, release claims left by an earlier run. */
    private SqlPlayerStore open(Optional<DataSource> source, List<PlayerRecord> legacy) {
        // An empty Optional throws here, which fails ready.
        DataSource dataSource = source.orElseThrow(() -> new IllegalStateException(
                "Core's shared database is disabled or failed (database.shared in"
                        + " plugins/brirotor_core/config.yml)"));
        var store = new SqlPlayerStore(core.api().database(), dataSource,
                settings.tablePrefix(), settings.serverId(), token);
        try {
            store.migrate();
            // At startup the journal is opened only if its file exists; otherwise it stays closed
            // until write needs it.
            if (new File(plugin.getDataFolder(), "data/" + journalFile()).isFile()) {
                openJournal();
                replay(store);
            }
            if (!legacy.isEmpty() && !"default".equals(settings.serverId())) {
                var plan = store.preflight(legacy);
                core.mid("YAML import preflight: " + plan.missing().size() + " missing; " + plan.existing().size() + " existing shared players retained");
            }
            SqlPlayerStore.ImportResult result = null;
            SQLException last = null;
            // Up to WRITE_ATTEMPTS tries with a 1 s pause after each failure, including the last
            // one. If all three fail (about 3 s), the last SQLException is rethrown and wrapped
            // below.
            for (int attempt = 0; attempt < WRITE_ATTEMPTS && result == null; attempt++) {
                try {
                    result = store.importOnce(legacy, System.currentTimeMillis());
                } catch (SQLException failure) {
                    last = failure;
                    pause(1_000L);
                }
            }
            if (result == null) throw last;
            // Other results log nothing.
            switch (result) {
                case IMPORTED -> core.mid("Imported missing player records from fatigue.yml into "
                        + store.playersTable() + " (the file stays as backup)");
                case TABLE_NOT_EMPTY -> {
                    if (!legacy.isEmpty()) core.mid("fatigue.yml not imported: " + store.playersTable()
                            + " already has data");
                }
                default -> {
                }
            }
            // Stale claims are released only for a non-default server id, matching the preflight
            // condition above.
            if (!"default".equals(settings.serverId())) {
                int freed = store.releaseStale();
                if (freed > 0) core.mid("Released " + freed + " player claims left by an earlier run of"
                        + " server " + settings.serverId());
            }
            core.mid("MySQL storage ready (" + store.playersTable() + ", server-id "
                    + settings.serverId() + ")");
            return store;
        } catch (SQLException failure) {
            // SQLExceptions are wrapped so they fail ready; runtime exceptions propagate
            // unchanged.
            throw new CompletionException(failure);
        }
    }

    /**
     * Runtime exceptions from the supplier pass through as they are; checked ones are wrapped with
     * a message.
     */
    private PlayerFileStore openFiles() {
        try {
            return files.call();
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Insomnia player storage could not be opened: " + failure.getMessage(), failure);
        }
    }

    /**
     * File mode only; a player with no stored record gets a fresh state stamped with now.
     */
    public PlayerFatigueState load(UUID uuid, long now) {
        if (!synchronous()) {
            throw new IllegalStateException("MySQL storage loads asynchronously");
        }
        requireLoaded();
        var record = yaml.read(uuid);
        return record == null ? PlayerRecord.fresh(uuid, now) : record.toState(now);
    }

    /**
     * File mode calls back at once on the calling thread. SQL mode sets the deadline from
     * claimWaitSeconds, so 10 s gives now + 10_000 ms. A new request object replaces any earlier
     * one for the same player, which stops the older chain. If ready fails, the callback never
     * runs.
     */
    public void loadAsync(UUID uuid, Consumer<PlayerFatigueState> loaded) {
        if (synchronous()) {
            loaded.accept(load(uuid, System.currentTimeMillis()));
            return;
        }
        long deadline = System.currentTimeMillis() + settings.claimWaitSeconds() * 1_000L;
        var request = new Object();
        loads.put(uuid, request);
        ready.thenAcceptAsync(store -> attemptLoad(store, uuid, deadline, 0, false, loaded, request), io);
    }

    private void attemptLoad(SqlPlayerStore store, UUID uuid, long deadline, int failures,
                             boolean waitLogged, Consumer<PlayerFatigueState> loaded, Object request) {
        // The identity check ends cancelled or superseded loads; the shutdown check avoids
        // scheduling on a stopped executor.
        if (loads.get(uuid) != request || io.isShutdown()) return;
        long now = System.currentTimeMillis();
        try {
            // Pending journal replays run first, so departures are reconciled before this player's
            // record is claimed and read.
            if (needsReplay) replay(store);
            // The last argument becomes true once the wait deadline has passed.
            var claim = store.claim(uuid, now, now >= deadline);
            // Busy: retry every 500 ms with the same deadline and failure count. Passing true for
            // waitLogged logs the wait message only once.
            if (claim.busy()) {
                if (!waitLogged) {
                    core.mid("Player " + uuid + " is still held by server " + claim.heldBy()
                            + ", waiting for its save");
                }
                io.schedule(() -> attemptLoad(store, uuid, deadline, failures, true,
                        loaded, request), LOAD_RETRY_MILLIS, TimeUnit.MILLISECONDS);
                return;
            }
            // The takeover warning is logged only when this load actually waited and the deadline
            // had passed.
            if (now >= deadline && waitLogged) {
                core.high("Took over player " + uuid + " from another server after "
                        + settings.claimWaitSeconds() + " s; its last unsaved changes may be lost");
            }
            PlayerRecord record = claim.record();
            // The callback runs on the main thread. remove(uuid, request) leaves a newer request
            // for the same player in place.
            mainThread.execute(() -> {
                loads.remove(uuid, request);
                loaded.accept(record.toState(System.currentTimeMillis()));
            });
        } catch (SQLException | RuntimeException failure) {
            if (failures == 0) core.high("Loading " + uuid + " failed; retrying while connected: "
                    + failure.getMessage());
            // Backoff grows with the failure count: the first failure gives 1, so 2 s; then 4, 8,
            // 16 and 32 s. At count 6, 1 << 6 = 64 is capped at 60 s, and it stays there until a
            // success, a cancel or shutdown. Only the first failure is logged.
            int backoff = Math.min(failures + 1, 6);
            if (!io.isShutdown()) {
                io.schedule(() -> attemptLoad(store, uuid, deadline, backoff, waitLogged,
                        loaded, request), Math.min(60, 1 << backoff), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * With flush false nothing happens in either mode. File mode writes immediately; SQL mode
     * submits without releasing the claim.
     */
    public void save(PlayerFatigueState state, boolean flush) {
        if (synchronous()) {
            requireLoaded();
            if (flush) {
                yaml.write(List.of(PlayerRecord.of(state)));
                state.clearDirty();
            }
            return;
        }
        if (flush) submit(List.of(state), Set.of());
    }

    /**
     * File mode buffers the record with put; pendingSince is set only when nothing was pending, so
     * flushPending measures from the first put. SQL mode writes and releases the claim.
     */
    public void saveAndRelease(PlayerFatigueState state) {
        if (synchronous()) {
            requireLoaded();
            if (!yaml.pending()) pendingSince = System.currentTimeMillis();
            yaml.put(List.of(PlayerRecord.of(state)));
            state.clearDirty();
            return;
        }
        submit(List.of(state), Set.of(state.playerUuid()));
    }

    /**
     * Meant to be called periodically on the main thread. In SQL mode it queues a journal replay
     * at most once per QUIT_WRITE_DELAY_MILLIS: at now 10_000 the next try is allowed from 15_000.
     * In file mode it flushes once the first pending put is at least 5 s old.
     */
    public void flushPending(long now) {
        if (!synchronous()) {
            if (needsReplay && now >= nextReplay && !io.isShutdown()) {
                nextReplay = now + QUIT_WRITE_DELAY_MILLIS;
                ready.thenAcceptAsync(store -> {
                    try {
                        replay(store);
                    } catch (SQLException failure) {
                        core.high("Quit journal retry: " + failure.getMessage());
                    }
                }, io);
            }
            return;
        }
        if (yaml == null || !yaml.pending()) return;
        if (now - pendingSince >= QUIT_WRITE_DELAY_MILLIS) yaml.flush();
    }

    /** Releases the player's claim on the database thread. */
    public void release(UUID uuid) {
        // Does nothing in file mode or before loadStorage; the release is queued behind ready on
        // the database thread.
        if (synchronous() || ready == null) return;
        ready.thenAcceptAsync(store -> {
            try {
                store.release(uuid);
            } catch (SQLException failure) {
                core.high("Releasing player " + uuid + " failed: " + failure.getMessage());
            }
        }, io);
    }

    /**
     * Only dirty states are written. In SQL mode their dirty flags are cleared only if submit
     * accepts them.
     */
    public void flushDirty(Collection<PlayerFatigueState> states) {
        List<PlayerFatigueState> dirty = new ArrayList<>();
        for (PlayerFatigueState state : states) {
            if (state.dirty()) dirty.add(state);
        }
        if (dirty.isEmpty()) return;
        if (synchronous()) {
            requireLoaded();
            yaml.write(dirty.stream().map(PlayerRecord::of).toList());
            dirty.forEach(PlayerFatigueState::clearDirty);
            return;
        }
        submit(dirty, Set.of());
    }

    /** Final write of all players, then the storage thread is shut down. */
    public void saveAll(Collection<PlayerFatigueState> states) {
        // File mode writes every state, dirty or not. SQL mode writes all states, releases every
        // claim, then shuts the thread down and waits for the queued write. If the store is not
        // ready, submit skips the write but shutdown still happens.
        if (synchronous()) {
            requireLoaded();
            yaml.write(states.stream().map(PlayerRecord::of).toList());
            states.forEach(PlayerFatigueState::clearDirty);
            return;
        }
        Set<UUID> release = new HashSet<>();
        for (PlayerFatigueState state : states) {
            release.add(state.playerUuid());
        }
        if (!states.isEmpty()) submit(new ArrayList<>(states), release);
        shutdown();
    }

    /**
     * Returns at once in file mode; otherwise it blocks the caller for up to 15 s while queued
     * tasks finish.
     */
    public void shutdown() {
        if (io == null) return;
        io.shutdown();
        try {
            if (!io.awaitTermination(15, TimeUnit.SECONDS)) core.high("Storage thread did not finish within 15 s; recent changes may be lost");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Snapshot on the main thread, then write on the database thread. Does
     *  nothing while the store is not ready. */
    private void submit(List<PlayerFatigueState> states, Set<UUID> release) {
        // When the store is not ready, the states stay dirty, so a later flushDirty tries again.
        if (ready == null || !ready.isDone() || ready.isCompletedExceptionally()) return;
        List<PlayerRecord> records = states.stream().map(PlayerRecord::of).toList();
        // Dirty flags are cleared before the write; the failure path in write marks them dirty
        // again.
        states.forEach(PlayerFatigueState::clearDirty);
        // join cannot block or throw here, because the isDone and isCompletedExceptionally checks
        // above passed.
        SqlPlayerStore store = ready.join();
        Runnable task = () -> write(store, states, records, release);
        // After shutdown, execute would reject the task, so it is not queued.
        if (io.isShutdown()) return;
        io.execute(task);
    }

    /**
     * Runs on the database thread. It makes up to three attempts with 1 s and 2 s pauses between
     * them and returns after the first attempt that does not throw.
     */
    private void write(SqlPlayerStore store, List<PlayerFatigueState> states,
                       List<PlayerRecord> records, Set<UUID> release) {
        SQLException last = null;
        for (int attempt = 1; attempt <= WRITE_ATTEMPTS; attempt++) {
            try {
                var rejected = store.write(records, release, System.currentTimeMillis());
                // rejected lists players the store did not save because another server holds their
                // claim. Departing players among them go to conflicts, not players, so they are
                // never replayed.
                if (rejected.stream().anyMatch(release::contains)) {
                    openJournal();
                    for (var record : records) {
                        if (release.contains(record.uuid()) && rejected.contains(record.uuid())) {
                            departures.conflicts.put(record.uuid(), new Departed(store.token(), record));
                        }
                    }
                    journal.save(departures);
                }
                for (UUID uuid : rejected) {
                    core.high("Not saved: player " + uuid + " is now held by another server (claim taken over)");
                }
                return;
            } catch (SQLException failure) {
                last = failure;
                if (attempt < WRITE_ATTEMPTS) pause(1_000L * attempt);
            }
        }
        // Reached only after every attempt threw.
        core.high("Saving " + records.size() + " player(s) to MySQL failed: "
                + last.getMessage()
                + (release.isEmpty() ? "; retried at the next flush" : "; journaling departed players"));
        // Departing players are journaled for replay and needsReplay is set, so flushPending and
        // the next load retry them against this run's token.
        if (!release.isEmpty()) {
            openJournal();
            for (var record : records) {
                if (release.contains(record.uuid())) {
                    departures.players.put(record.uuid(), new Departed(store.token(), record));
                }
            }
            needsReplay = true;
            journal.save(departures);
        }
        // Players still online are marked dirty again on the main thread, so the next flushDirty
        // resubmits them; a runtime failure from the executor is ignored.
        if (release.isEmpty()) try {
            mainThread.execute(() -> states.forEach(PlayerFatigueState::markDirty));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Restores the interrupt flag so shutdown and awaitTermination still see the interrupt.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void requireLoaded() {
        if (yaml == null) {
            throw new IllegalStateException("Insomnia player storage is not loaded");
        }
    }
}
