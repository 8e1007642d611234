/*
 * Runs the plugin on MySQL storage, each test on its own tables dropped afterward, and restarts
 * the server to see what carries over. The first test moves the players table away so that the
 * quit saves fail. It then checks the quit journal file and its replay at the next start,
 * including a row that another server has claimed in the meantime. The second test checks the
 * preflight counts for importing data/fatigue.yml into MySQL, and checks that the import runs only
 * once.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import at.brirotor.insomnia.service.FatigueService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** MySQL storage across restarts: the quit journal and its replay, the import preflight and the one-time import. */
class MysqlRestartTest {
    /**
     * Set by each test; still null if a test failed before creating it, hence the guard in drop.
     */
    private SharedDatabase db;

    @AfterEach
    void drop() throws Exception {
        if (db != null) db.drop();
    }

    private static boolean logged(ServerHarness h, String text) {
        return h.log().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void failedQuitWritesAreJournaledAndReplayedAtTheNextStart() throws Exception {
        db = new SharedDatabase();
        String[] settings = db.mysql("j1");
        try (ServerHarness h = ServerHarness.bootCore(SharedDatabase.coreConfig(), settings)) {
            UUID alice = h.join("Alice").getUniqueId(), bob = h.join("Bob").getUniqueId();
            FatigueService fatigue = PluginParts.of(h, "fatigue");
            assertTrue(PluginParts.waitFor(h, 15, () -> fatigue.state(alice).isPresent() && fatigue.state(bob).isPresent()));
            h.console("insomnia admin setfatigue Alice 51");
            h.console("insomnia admin setfatigue Bob 52");
            // With the players table renamed away, the quit saves below cannot be written.
            db.update("RENAME TABLE $_players TO $_players_away");
            h.actions.quit("Alice");
            h.actions.quit("Bob");
            // Two writes, three tries each, 1 s and 2 s apart, then the queued journal retry fails too
            assertTrue(PluginParts.waitFor(h, 30, () -> logged(h, "Quit journal retry")), () -> "log: " + h.log());
            // The journal file name includes the table prefix and the "j1" passed to db.mysql.
            Path file = h.server.getRunFolder().toPath().resolve("plugins/BrirotorInsomnia/data/quit-" + db.prefix + "-j1.json");
            JsonObject journal = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("data");
            assertTrue(journal.getAsJsonObject("players").has(alice.toString()), () -> "journal: " + journal);
            assertTrue(journal.getAsJsonObject("players").has(bob.toString()), () -> "journal: " + journal);
            // The table is restored so that the replay at restart can write to it.
            db.update("RENAME TABLE $_players_away TO $_players");
            // Meanwhile another server took Bob over: his journaled values are kept as a conflict, not written
            db.update("UPDATE $_players SET claim_token = 'other-token', claim_server = 'other' WHERE uuid = ?", bob.toString());
            try (ServerHarness again = h.restart()) {
                assertTrue(PluginParts.waitFor(again, 20, () -> logged(again, "MySQL storage ready")), () -> "log: " + again.log());
                // Alice's journaled 51 was written, and her claim was released, so the token reads
                // "null".
                assertEquals(51, Double.parseDouble(db.column(alice, "fatigue")), 0.1);
                assertEquals("null", db.column(alice, "claim_token"));
                // Bob's row keeps fatigue 0, and his journal entry moves from players to
                // conflicts.
                assertEquals(0, Double.parseDouble(db.column(bob, "fatigue")), 0.1);
                assertEquals("other", db.column(bob, "claim_server"));
                JsonObject after = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("data");
                assertEquals(0, after.getAsJsonObject("players").size());
                assertTrue(after.getAsJsonObject("conflicts").has(bob.toString()));
                assertTrue(logged(again, "Quit claim for " + bob + " expired"));
            }
        }
    }

    @Test
    void preflightCountsAndFatigueYmlIsImportedOnce() throws Exception {
        db = new SharedDatabase();
        // Only the table prefix is set, so this server and the first restart run on YAML storage
        // and write data/fatigue.yml.
        try (ServerHarness h = ServerHarness.bootCore(SharedDatabase.coreConfig(), "storage.table-prefix=" + db.prefix)) {
            UUID alice = h.join("Alice").getUniqueId(), bob = h.join("Bob").getUniqueId();
            h.console("insomnia admin setfatigue Alice 61");
            h.console("insomnia admin setfatigue Bob 62");
            try (ServerHarness file = h.restart()) {
                // storage.type yaml: the preflight compares data/fatigue.yml with the (absent) table
                file.console("insomnia admin preflight");
                assertTrue(PluginParts.waitFor(file, 15, () -> file.consoleOutput().stream()
                        .anyMatch(line -> line.contains("2 players to import, 0 already"))));
                // This restart switches to MySQL storage, which runs the import of both players.
                try (ServerHarness sql = file.restart(db.mysql("imp"))) {
                    assertTrue(PluginParts.waitFor(sql, 20, () -> logged(sql, "MySQL storage ready")), () -> "log: " + sql.log());
                    assertTrue(logged(sql, "Imported missing player records from fatigue.yml"), () -> "log: " + sql.log());
                    assertEquals(61, Double.parseDouble(db.column(alice, "fatigue")), 0.1);
                    assertEquals(62, Double.parseDouble(db.column(bob, "fatigue")), 0.1);
                    sql.console("insomnia admin preflight");
                    assertTrue(PluginParts.waitFor(sql, 15, () -> sql.consoleOutput().stream()
                            .anyMatch(line -> line.contains("0 players to import, 2 already"))));
                    // Once only: a row removed since is not imported again at the next start
                    db.update("DELETE FROM $_players WHERE uuid = ?", alice.toString());
                    try (ServerHarness again = sql.restart()) {
                        assertTrue(PluginParts.waitFor(again, 20, () -> logged(again, "MySQL storage ready")), () -> "log: " + again.log());
                        assertTrue(logged(again, "YAML import preflight: 1 missing; 1 existing"), () -> "log: " + again.log());
                        assertFalse(logged(again, "Imported missing"));
                        // column returns null once the row is gone.
                        assertNull(db.column(alice, "fatigue"));
                    }
                }
            }
        }
    }
}
