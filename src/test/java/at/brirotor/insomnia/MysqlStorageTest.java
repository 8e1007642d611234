/*
 * Boots one server with MySQL player storage under its own table prefix, then checks the claim
 * columns straight in the database as players join, get flushed and quit. All three tests share
 * the static server, database and API set up in boot, so each uses its own player names to keep
 * the rows apart. heldByOther inserts a row claimed by the server "other" before the join, so the
 * load meets a foreign claim. Every wait goes through PluginParts.waitFor, which runs the server
 * in tenths of a second between checks.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.brirotor.insomnia.api.InsomniaApi;
import at.brirotor.insomnia.service.FatigueService;

/** K1-K3 with storage.type mysql against the MariaDB server: claim on join, take-over, periodic flush, quit. */
class MysqlStorageTest {
    private static SharedDatabase db;
    private static ServerHarness h;
    private static InsomniaApi api;

    @BeforeAll
    static void boot() throws Exception {
        // The constructor skips the class when MariaDB is unreachable, or fails it in CI; h and db
        // then stay null, which close checks for.
        db = new SharedDatabase();
        h = ServerHarness.bootCore(SharedDatabase.coreConfig(),
                db.mysql("s1", "storage.claim-wait-seconds=2", "fatigue.dirty_flush_seconds=1"));
        api = h.server.getServicesManager().load(InsomniaApi.class);
        // Polls up to 20 s, and the failure message carries the whole log.
        assertTrue(PluginParts.waitFor(h, 20, () -> logged("MySQL storage ready")), () -> "log: " + h.log());
    }

    @AfterAll
    static void close() throws Exception {
        if (h != null) h.close();
        // Removes this prefix's tables and migration row so later runs start without them.
        if (db != null) db.drop();
    }

    /** A row for the player held by the server "other". */
    private static UUID heldByOther(String name, double fatigue) throws Exception {
        // Derives the name-based UUID from "OfflinePlayer:" + name; the test relies on it
        // equalling the id the join gives, since loaded(id) and the database lookups use it.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        db.update("INSERT INTO $_players (uuid, fatigue, awake_since, updated_at, claim_token, claim_server)"
                + " VALUES (?, ?, 0, 0, 'other-token', 'other')", id.toString(), fatigue);
        return id;
    }

    private static boolean logged(String text) { return h.log().stream().anyMatch(line -> line.contains(text)); }

    /** Lets the server run until the condition holds (at most 15 s). */
    private static void await(String what, PluginParts.Condition done) { assertTrue(PluginParts.waitFor(h, 15, done), what); }

    private static boolean loaded(UUID player) {
        // The fatigue service has state only for loaded players, so a held player reads as absent
        // here.
        return PluginParts.<FatigueService>of(h, "fatigue").state(player).isPresent();
    }

    @Test
    void joinClaimsThePlayerAndTakesOverAClaimHeldTooLong() throws Exception {
        UUID alice = h.join("Alice").getUniqueId();
        await("Alice loaded", () -> loaded(alice));
        assertEquals("s1", db.column(alice, "claim_server"));
        h.cmd("Alice", "insomnia status");
        // A player with no stored row starts at fatigue 0.
        assertTrue(h.output("Alice").stream().anyMatch(line -> line.contains("Fatigue: 0.0")));

        // Another server holds Bob: the load waits claim-wait-seconds (2), then takes over
        UUID bob = heldByOther("Bob", 64);
        h.join("Bob");
        await("Bob held", () -> logged("Player " + bob + " is still held by server other"));
        h.cmd("Bob", "insomnia status");
        // While the load waits, the status command answers with a loading notice instead of
        // values.
        assertTrue(h.output("Bob").stream().anyMatch(line -> line.contains("still loading")));
        await("Bob taken over", () -> loaded(bob));
        // 64 comes from the inserted row, showing the take-over read the stored value rather than
        // starting fresh.
        assertEquals(64, api.fatigue(bob), 0.1);
        assertEquals("s1", db.column(bob, "claim_server"));
        assertTrue(logged("Took over player " + bob));
        assertTrue(h.output("Bob").stream().anyMatch(line -> line.contains("loaded again")));

        // Carol's holder releases her within the wait: loaded then, without a take-over
        UUID carol = heldByOther("Carol", 12);
        h.join("Carol");
        await("Carol held", () -> logged("Player " + carol + " is still held by server other"));
        // Still held, so nothing is loaded and the API reports 0 instead of the stored 12.
        assertEquals(0, api.fatigue(carol));
        // Clearing both claim columns acts as the other server releasing Carol within the
        // two-second wait.
        db.update("UPDATE $_players SET claim_token = NULL, claim_server = NULL WHERE uuid = ?", carol.toString());
        await("Carol loaded", () -> loaded(carol));
        assertEquals(12, api.fatigue(carol), 0.1);
        assertFalse(logged("Took over player " + carol));
    }

    @Test
    void periodicFlushWritesChangedPlayersAndKeepsTheClaim() throws Exception {
        UUID dave = h.join("Dave").getUniqueId();
        await("Dave loaded", () -> loaded(dave));
        h.console("insomnia admin setfatigue Dave 44");
        // Polls the stored value; comparing above 43.9 allows for how the double comes back as
        // text.
        await("Dave flushed", () -> Double.parseDouble(db.column(dave, "fatigue")) > 43.9);
        assertEquals("s1", db.column(dave, "claim_server"));
    }

    @Test
    void quitSavesAndReleases() throws Exception {
        UUID erin = h.join("Erin").getUniqueId();
        await("Erin loaded", () -> loaded(erin));
        h.console("insomnia admin setdebt Erin 21");
        h.actions.quit("Erin");
        // column turns SQL NULL into the text "null", unlike a missing row, which gives Java null.
        await("Erin released", () -> "null".equals(db.column(erin, "claim_token")));
        assertEquals(21, Double.parseDouble(db.column(erin, "sleep_debt")), 0.1);
    }
}
