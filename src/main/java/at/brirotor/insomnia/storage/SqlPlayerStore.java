/*
 * Stores player ledger rows in shared SQL tables and coordinates which server may write each row,
 * using a per-instance claim token. `claim` creates or locks a player's row and stamps it with
 * this token. The `write` paths then update only rows still held by that token, optionally
 * releasing them. `release` and `releaseStale` clear claims without writing values. A separate
 * import path copies file records into the players table once per server identity and records a
 * marker in the imports table. Every multi-step operation runs in its own transaction and rolls
 * back on any SQL or runtime failure.
 */
package at.brirotor.insomnia.storage;

import Brirotor.brirotor_core._coreMethods.dataBaseHandler.DataBaseInterface;
import Brirotor.brirotor_core.database.SchemaMigrator;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

/** Shared player ledger with optimistic token ownership plus one-time import evidence. */
public final class SqlPlayerStore {

    public static final String IMPORT_SOURCE = "fatigue.yml";

    private final DataSource dataSource;
    private final String prefix;
    private final String players;
    private final String imports;
    private final String serverId;
    /**
     * This instance's claim identity, written to `claim_token`. A row counts as owned only while
     * that column equals this value.
     */
    private final String token;

    public SqlPlayerStore(DataBaseInterface database, DataSource dataSource, String prefix,
                          String serverId, String token) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.prefix = prefix;
        this.players = database.sharedTableName(prefix, "players");
        this.imports = database.sharedTableName(prefix, "imports");
        this.serverId = serverId;
        this.token = token;
    }

    public String playersTable() { return players; }

    public String token() { return token; }

    /**
     * Step 1 creates the players table and step 2 creates the imports table. The SQL uses MySQL
     * syntax (`KEY`, `ENGINE=InnoDB`), which this store's other statements also rely on.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(prefix)
                .step(1, new String[]{"CREATE TABLE IF NOT EXISTS " + players + " ("
                        + "uuid CHAR(36) NOT NULL PRIMARY KEY,"
                        + "fatigue DOUBLE NOT NULL DEFAULT 0,"
                        + "sleep_debt DOUBLE NOT NULL DEFAULT 0,"
                        + "stimulant_suppression DOUBLE NOT NULL DEFAULT 0,"
                        + "stimulant_crash_pending DOUBLE NOT NULL DEFAULT 0,"
                        + "stimulant_uses INT NOT NULL DEFAULT 0,"
                        + "stimulant_until BIGINT NOT NULL DEFAULT 0,"
                        + "awake_since BIGINT NOT NULL,"
                        + "last_sleep BIGINT NOT NULL DEFAULT 0,"
                        + "last_microsleep BIGINT NOT NULL DEFAULT 0,"
                        + "rested_until BIGINT NOT NULL DEFAULT 0,"
                        + "claim_token CHAR(36) NULL,"
                        + "claim_server VARCHAR(64) NULL,"
                        + "claim_at BIGINT NOT NULL DEFAULT 0,"
                        + "updated_at BIGINT NOT NULL,"
                        + "KEY idx_claim_server (claim_server)"
                        + ") ENGINE=InnoDB"})
                .step(2, new String[]{"CREATE TABLE IF NOT EXISTS " + imports + " ("
                        + "source VARCHAR(64) NOT NULL PRIMARY KEY,"
                        + "server_id VARCHAR(64) NOT NULL,"
                        + "rows_imported INT NOT NULL,"
                        + "imported_at BIGINT NOT NULL"
                        + ") ENGINE=InnoDB"})
                .migrate(dataSource);
    }

    /** Why a legacy import was refused; {@link #IMPORTED} is the only success outcome. */
    public enum ImportResult { IMPORTED, ALREADY_IMPORTED, TABLE_NOT_EMPTY, NOTHING_TO_IMPORT }

    /** Insert legacy rows once, recorded by an import marker; commits only on success. */
    public ImportResult importOnce(Collection<PlayerRecord> records, long now) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                ImportResult result = importIn(connection, records, now);
                // Only the `IMPORTED` outcome keeps its inserts and marker. Every refusal rolls
                // back, so nothing partial remains, including any row locks taken by the marker
                // check.
                if (result == ImportResult.IMPORTED) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
                return result;
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        }
    }

    private ImportResult importIn(Connection connection, Collection<PlayerRecord> records,
                                  long now) throws SQLException {
        // The "default" identity keeps the plain marker; other servers get a distinct source.
        String source = StorageSettings.DEFAULT_SERVER_ID.equals(serverId) ? IMPORT_SOURCE
                : UUID.nameUUIDFromBytes((IMPORT_SOURCE + "/" + serverId).getBytes(StandardCharsets.UTF_8)).toString();
        // An unsuffixed marker recorded for this server also counts as already imported.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM " + imports + " WHERE source = ? OR (source = ? AND server_id = ?) FOR UPDATE")) {
            // With serverId "lobby", the marker source is the name-based UUID of
            // "fatigue.yml/lobby". The query also matches a plain "fatigue.yml" marker whose
            // `server_id` is "lobby", so either form blocks a second import.
            ps.setString(1, source);
            ps.setString(2, IMPORT_SOURCE);
            ps.setString(3, serverId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return ImportResult.ALREADY_IMPORTED;
            }
        }
        // The default identity never imports over a populated table.
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM " + players + " LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            // The emptiness query runs for every server, but only "default" refuses on a populated
            // table. Other identities import into shared rows and rely on `INSERT IGNORE` to leave
            // existing UUIDs untouched.
            if (StorageSettings.DEFAULT_SERVER_ID.equals(serverId) && rs.next()) return ImportResult.TABLE_NOT_EMPTY;
        }
        // An empty collection returns before any marker is written. After the rollback, a later
        // call with records can still import.
        if (records.isEmpty()) return ImportResult.NOTHING_TO_IMPORT;
        int inserted = 0;
        try (PreparedStatement ps = connection.prepareStatement("INSERT IGNORE INTO " + players
                + " (uuid, fatigue, sleep_debt, stimulant_suppression, stimulant_crash_pending, "
                + "stimulant_uses, stimulant_until, awake_since, last_sleep, last_microsleep, "
                + "rested_until, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
            for (PlayerRecord record : records) {
                ps.setString(1, record.uuid().toString());
                // Fills parameters 2 to 11 from the record; parameter 12 is `updated_at`. No claim
                // columns are set, so imported rows start unclaimed.
                bindValues(ps, 2, record);
                ps.setLong(12, now);
                ps.addBatch();
            }
            // `INSERT IGNORE` reports 0 for a skipped duplicate UUID. `rows_imported` counts only
            // the batch entries that reported a nonzero count.
            for (int count : ps.executeBatch()) {
                if (count != 0) inserted++;
            }
        }
        // `source` is the primary key, so a concurrent import that already wrote the same marker
        // makes this insert fail, and the whole import rolls back.
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + imports
                + " (source, server_id, rows_imported, imported_at) VALUES (?,?,?,?)")) {
            ps.setString(1, source);
            ps.setString(2, serverId);
            ps.setInt(3, inserted);
            ps.setLong(4, now);
            ps.executeUpdate();
        }
        return ImportResult.IMPORTED;
    }

    /** File→SQL dry-run partition keyed by UUID. */
    public record ImportPlan(List<UUID> missing, List<UUID> existing) {}

    /**
     * Looks up each UUID separately, outside any transaction, so the split reflects the table at
     * the moment of each lookup.
     */
    public ImportPlan preflight(Collection<PlayerRecord> records) throws SQLException {
        List<UUID> missing = new ArrayList<>();
        List<UUID> existing = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT 1 FROM " + players + " WHERE uuid = ?")) {
            for (PlayerRecord record : records) {
                ps.setString(1, record.uuid().toString());
                try (ResultSet rs = ps.executeQuery()) {
                    (rs.next() ? existing : missing).add(record.uuid());
                }
            }
        } catch (SQLException e) {
            // No SQL schema yet means every file row is still pending import.
            if (!"42S02".equals(e.getSQLState())) throw e;
            // SQL state 42S02 means the table does not exist. Every file record is then reported
            // as missing, in input order.
            return new ImportPlan(records.stream().map(PlayerRecord::uuid).toList(), List.of());
        }
        return new ImportPlan(List.copyOf(missing), List.copyOf(existing));
    }

    /**
     * Outcome of a claim attempt; {@link #busy()} when another owner holds the row.
     */
    public record Claim(PlayerRecord record, String heldBy) {
        /**
         * A busy claim carries no record, only the holding server id, or "?" when none was stored.
         */
        public boolean busy() { return record == null; }
    }

    /** Take ownership, create an absent row at first sight, and lock the current state. */
    public Claim claim(UUID uuid, long now, boolean force) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // First sight: create an absent row.
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT IGNORE INTO " + players + " (uuid, awake_since, updated_at) VALUES (?,?,?)")) {
                    ps.setString(1, uuid.toString());
                    ps.setLong(2, now);
                    ps.setLong(3, now);
                    // A brand-new row gets `awake_since` and `updated_at` set to now and column
                    // defaults for everything else. For an existing UUID the insert does nothing.
                    ps.executeUpdate();
                }
                PlayerRecord record;
                String heldToken;
                String heldBy;
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT fatigue, sleep_debt, stimulant_suppression, stimulant_crash_pending, "
                        + "stimulant_uses, stimulant_until, awake_since, last_sleep, last_microsleep, "
                        + "rested_until, claim_token, claim_server FROM " + players + " WHERE uuid = ? FOR UPDATE")) {
                    ps.setString(1, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        // The row was inserted or already present in this same transaction, so
                        // finding nothing here is treated as an SQL error.
                        if (!rs.next()) throw new SQLException("row for " + uuid + " vanished");
                        record = new PlayerRecord(uuid, rs.getDouble(1), rs.getDouble(2),
                                rs.getDouble(3), rs.getDouble(4), rs.getInt(5),
                                rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getLong(10));
                        heldToken = rs.getString(11);
                        heldBy = rs.getString(12);
                    }
                }
                // A claim is refused only when another token holds the row and `force` is false. A
                // null token, this instance's own token, or `force` all proceed to take the row.
                if (heldToken != null && !heldToken.equals(token) && !force) {
                    connection.rollback();
                    // The rollback releases the `FOR UPDATE` lock without changing the row.
                    return new Claim(null, heldBy == null ? "?" : heldBy);
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE " + players + " SET claim_token = ?, claim_server = ?, claim_at = ? WHERE uuid = ?")) {
                    ps.setString(1, token);
                    ps.setString(2, serverId);
                    ps.setLong(3, now);
                    ps.setString(4, uuid.toString());
                    // Overwrites any previous holder, which is how `force` takes a row from
                    // another token.
                    ps.executeUpdate();
                }
                connection.commit();
                // Returns the values read before the claim update; the claim columns are not part
                // of `PlayerRecord`.
                return new Claim(record, null);
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        }
    }

    public List<UUID> write(Collection<PlayerRecord> records, Set<UUID> release,
                            long now) throws SQLException {
        // Uses this instance's token and allows writing rows that currently have no claim, unless
        // the row is also being released.
        return write(records, release, now, token, true);
    }

    /**
     * Writes and releases the record only while {@code ownerToken} still holds its claim.
     * Unlike {@link #write}, it never writes a row whose {@code claim_token IS NULL}.
     */
    public boolean reconcile(PlayerRecord record, String ownerToken, long now) throws SQLException {
        // Always releases and never accepts an unclaimed row, so it returns true only when
        // `ownerToken` still held the claim at write time.
        return write(List.of(record), Set.of(record.uuid()), now, ownerToken, false).isEmpty();
    }

    private List<UUID> write(Collection<PlayerRecord> records, Set<UUID> release,
                             long now, String ownerToken, boolean allowUnclaimed) throws SQLException {
        List<UUID> rejected = new ArrayList<>();
        // An empty collection returns without opening a connection.
        if (records.isEmpty()) return rejected;
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE " + players + " SET fatigue = ?, sleep_debt = ?, stimulant_suppression = ?, "
                    + "stimulant_crash_pending = ?, stimulant_uses = ?, stimulant_until = ?, awake_since = ?, "
                    + "last_sleep = ?, last_microsleep = ?, rested_until = ?, updated_at = ?, "
                    + "claim_token = IF(?, NULL, claim_token), claim_server = IF(?, NULL, claim_server) "
                    + "WHERE uuid = ? AND (claim_token = ? OR (claim_token IS NULL AND ?))")) {
                for (PlayerRecord record : records) {
                    boolean releaseIt = release.contains(record.uuid());
                    bindValues(ps, 1, record);
                    ps.setLong(11, now);
                    // Parameters 12 and 13 drive the `IF()` expressions: true sets `claim_token`
                    // and `claim_server` to NULL, false keeps their current values.
                    ps.setBoolean(12, releaseIt);
                    ps.setBoolean(13, releaseIt);
                    ps.setString(14, record.uuid().toString());
                    ps.setString(15, ownerToken);
                    // For an unclaimed row, writing is allowed only when unclaimed rows are
                    // permitted and the row is not being released. For example, a UUID in
                    // `release` whose row has `claim_token` NULL updates nothing and is reported
                    // as rejected.
                    ps.setBoolean(16, allowUnclaimed && !releaseIt);
                    // Zero matched rows means the row is missing or no longer held by
                    // `ownerToken`. That UUID is collected, and the loop continues with the rest.
                    if (ps.executeUpdate() == 0) rejected.add(record.uuid());
                }
                // Accepted rows commit together even when some were rejected. Only a thrown
                // exception rolls back the whole batch.
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        }
        return rejected;
    }

    /** Release this server's own claim only. */
    public void release(UUID uuid) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "UPDATE " + players + " SET claim_token = NULL, claim_server = NULL"
                     + " WHERE uuid = ? AND claim_token = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, token);
            // The token condition makes releasing a row held by another token a silent no-op.
            ps.executeUpdate();
        }
    }

    /** Clear claims this server id holds under any token other than the current one. */
    public int releaseStale() throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "UPDATE " + players + " SET claim_token = NULL, claim_server = NULL"
                     + " WHERE claim_server = ? AND claim_token <> ?")) {
            // Matches rows stamped with this server id but a different token. Rows with NULL
            // `claim_token` never satisfy `<>`, and they are already released anyway.
            ps.setString(1, serverId);
            ps.setString(2, token);
            return ps.executeUpdate();
        }
    }

    /**
     * Binds the ten state values to consecutive parameters starting at `start`, in the same column
     * order used by both the import insert and the update statement.
     */
    private static void bindValues(PreparedStatement ps, int start, PlayerRecord record) throws SQLException {
        ps.setDouble(start, record.fatigue());
        ps.setDouble(start + 1, record.sleepDebt());
        ps.setDouble(start + 2, record.stimulantSuppression());
        ps.setDouble(start + 3, record.stimulantCrashPending());
        ps.setInt(start + 4, record.stimulantUses());
        ps.setLong(start + 5, record.stimulantUntil());
        ps.setLong(start + 6, record.awakeSince());
        ps.setLong(start + 7, record.lastSleep());
        ps.setLong(start + 8, record.lastMicrosleep());
        ps.setLong(start + 9, record.restedUntil());
    }
}
