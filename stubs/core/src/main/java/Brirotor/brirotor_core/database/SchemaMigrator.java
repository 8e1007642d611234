// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * Applies numbered schema steps once each, in ascending order. Applied steps are recorded per key
 * in the table brirotor_schema_migrations.
 */
public class SchemaMigrator {
    private static final String TABLE = "brirotor_schema_migrations";

    private final String key;
    private final TreeMap<Integer, String[]> steps = new TreeMap<>();

    public SchemaMigrator(String key) {
        this.key = key;
    }

    public SchemaMigrator step(int version, String[] statements) {
        steps.put(version, statements.clone());
        return this;
    }

    /** Runs the steps not yet applied for this key; returns how many ran. */
    public int migrate(DataSource source) throws SQLException {
        try (Connection connection = source.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                        + "migration_key VARCHAR(191) NOT NULL, version INT NOT NULL, applied_at BIGINT NOT NULL,"
                        + " PRIMARY KEY (migration_key, version))");
            }
            Set<Integer> applied = new HashSet<>();
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT version FROM " + TABLE + " WHERE migration_key = ?")) {
                query.setString(1, key);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) applied.add(rows.getInt(1));
                }
            }
            int ran = 0;
            for (Map.Entry<Integer, String[]> step : steps.entrySet()) {
                if (applied.contains(step.getKey())) continue;
                try (Statement statement = connection.createStatement()) {
                    for (String sql : step.getValue()) statement.execute(sql);
                }
                // IGNORE: another server may have recorded the same step meanwhile.
                try (PreparedStatement insert = connection.prepareStatement("INSERT IGNORE INTO " + TABLE
                        + " (migration_key, version, applied_at) VALUES (?, ?, ?)")) {
                    insert.setString(1, key);
                    insert.setInt(2, step.getKey());
                    insert.setLong(3, System.currentTimeMillis());
                    insert.executeUpdate();
                }
                ran++;
            }
            return ran;
        }
    }
}
