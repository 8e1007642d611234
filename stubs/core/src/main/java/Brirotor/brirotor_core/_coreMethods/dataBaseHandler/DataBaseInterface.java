// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._coreMethods.dataBaseHandler;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.sql.DataSource;

/** The core's shared SQL database (config.yml database.shared). */
public interface DataBaseInterface {
    /** Completes (asynchronously) with the shared DataSource, or empty when it is disabled or unreachable. */
    CompletableFuture<Optional<DataSource>> sharedReady();

    /** The real name of a plugin table in the shared database, e.g. "vinsom_players". */
    String sharedTableName(String prefix, String name);
}
