package at.brirotor.insomnia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.junit.jupiter.api.Assumptions;

/**
 * The MariaDB server that .ci/mariadb starts, or -Dinsomnia.db.url/user/password (env INSOMNIA_DB_URL/USER/PASSWORD).
 * Unreachable: the test fails in CI (CI=true) and is skipped elsewhere. Each test class uses its own table prefix.
 */
final class SharedDatabase {
    static final String URL = setting("url", "jdbc:mariadb://127.0.0.1:3306/insomnia");
    static final String USER = setting("user", "insomnia");
    static final String PASSWORD = setting("password", "insomnia");

    final String prefix = "t" + Long.toString(System.nanoTime() & 0xffffffffffL, 36);

    private static String setting(String name, String fallback) {
        String value = System.getProperty("insomnia.db." + name, System.getenv("INSOMNIA_DB_" + name.toUpperCase(Locale.ROOT)));
        return value != null ? value : fallback;
    }

    SharedDatabase() {
        try (Connection ignored = connect()) {
            // reachable
        } catch (SQLException e) {
            if ("true".equals(System.getenv("CI"))) throw new AssertionError("MariaDB unreachable at " + URL, e);
            Assumptions.abort("MariaDB unreachable at " + URL + " (bash .ci/mariadb start): " + e.getMessage());
        }
    }

    /** Lines for the core's config.yml. */
    static String coreConfig() {
        return "database:\n  shared:\n    enabled: true\n    url: \"" + URL + "\"\n    user: \"" + USER
                + "\"\n    password: \"" + PASSWORD + "\"\n";
    }

    /** Plugin settings for MySQL storage with this prefix, then the extra settings. */
    String[] mysql(String serverId, String... more) {
        String[] settings = java.util.Arrays.copyOf(more, more.length + 3);
        settings[more.length] = "storage.type=mysql";
        settings[more.length + 1] = "storage.table-prefix=" + prefix;
        settings[more.length + 2] = "storage.server-id=" + serverId;
        return settings;
    }

    static Connection connect() throws SQLException { return DriverManager.getConnection(URL, USER, PASSWORD); }

    /** Runs a statement whose "$" stands for the prefix, with these values as parameters; the rows changed. */
    int update(String sql, Object... values) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql.replace("$", prefix))) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            return ps.executeUpdate();
        }
    }

    /** A column of the player's row in <prefix>_players, as text; null when there is no row. */
    String column(Object uuid, String column) throws SQLException {
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + prefix + "_players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? String.valueOf(rs.getString(1)) : null;
            }
        }
    }

    /** Drops this prefix's tables and migration marker. */
    void drop() throws SQLException {
        update("DROP TABLE IF EXISTS $_players, $_imports, $_players_away");
        update("DELETE FROM brirotor_schema_migrations WHERE migration_key = ?", prefix);
    }
}
