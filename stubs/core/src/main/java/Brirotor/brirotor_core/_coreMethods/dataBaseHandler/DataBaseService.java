// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._coreMethods.dataBaseHandler;

import Brirotor.brirotor_core.BrirotorCore;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Opens the shared database: a plain DriverManager DataSource (no pool), checked off the main
 * thread; tried again while the last attempt gave none. MariaDB's bulk batches are off, so batches
 * report a count per row.
 */
public class DataBaseService implements DataBaseInterface {
    private final BrirotorCore core;
    private CompletableFuture<Optional<DataSource>> shared;

    public DataBaseService(BrirotorCore core) {
        this.core = core;
    }

    @Override
    public synchronized CompletableFuture<Optional<DataSource>> sharedReady() {
        if (shared == null || shared.isDone() && shared.join().isEmpty()) {
            FileConfiguration config = core.getConfig();
            boolean enabled = config.getBoolean("database.shared.enabled", false);
            String url = config.getString("database.shared.url", "");
            String user = config.getString("database.shared.user", "");
            String password = config.getString("database.shared.password", "");
            Logger log = core.getLogger();
            shared = CompletableFuture.supplyAsync(() -> open(enabled, url, user, password, log));
        }
        return shared;
    }

    @Override
    public String sharedTableName(String prefix, String name) {
        return prefix + "_" + name;
    }

    private static Optional<DataSource> open(boolean enabled, String url, String user, String password, Logger log) {
        if (!enabled) {
            log.info("Shared database is disabled (database.shared.enabled: false)");
            return Optional.empty();
        }
        try {
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException absent) {
            // DriverManager may still know a driver for the url
        }
        DataSource source = new PlainDataSource(url, user, password);
        try (Connection connection = source.getConnection()) {
            if (!connection.isValid(5)) throw new SQLException("connection is not valid");
            log.info("Shared database connected: " + url);
            return Optional.of(source);
        } catch (SQLException | RuntimeException failure) {
            log.warning("Shared database unavailable (" + url + "): " + failure.getMessage());
            return Optional.empty();
        }
    }

    /** Every getConnection opens a new DriverManager connection. */
    private record PlainDataSource(String url, String user, String password) implements DataSource {
        @Override
        public String toString() {
            return "DataSource[" + url + "]";
        }

        @Override
        public Connection getConnection() throws SQLException {
            return getConnection(user, password);
        }

        @Override
        public Connection getConnection(String username, String pass) throws SQLException {
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", pass);
            properties.setProperty("useBulkStmts", "false");
            properties.setProperty("useBulkStmtsForInserts", "false");
            return DriverManager.getConnection(url, properties);
        }

        /**
         * Returns the JVM-wide DriverManager log writer, while the JDBC DataSource contract gives
         * each data source its own log writer, which starts as null.
         */
        @Override
        public PrintWriter getLogWriter() {
            return DriverManager.getLogWriter();
        }

        @Override
        public void setLogWriter(PrintWriter out) {
            DriverManager.setLogWriter(out);
        }

        /**
         * Sets the JVM-wide DriverManager login timeout, so it changes every DriverManager
         * connection in the process, while the JDBC DataSource contract keeps this timeout for
         * this one data source.
         */
        @Override
        public void setLoginTimeout(int seconds) {
            DriverManager.setLoginTimeout(seconds);
        }

        @Override
        public int getLoginTimeout() {
            return DriverManager.getLoginTimeout();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public <T> T unwrap(Class<T> type) throws SQLException {
            if (type.isInstance(this)) return type.cast(this);
            throw new SQLException("not a wrapper for " + type);
        }

        @Override
        public boolean isWrapperFor(Class<?> type) {
            return type.isInstance(this);
        }
    }
}
