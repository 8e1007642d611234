/*
 * Checks file storage across joins, periodic flushes, quits and restarts, with each test on its
 * own server. The stored helper reads data/fatigue.yml from the run folder with a JSON parser and
 * looks up data.players.<uuid>.<field>. It gives -1 when the file or the record is missing. Two
 * tests poll it with waitFor because writes happen on a schedule.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import at.brirotor.insomnia.api.InsomniaApi;

/** K1-K3 and K6 with storage.type yaml: data/fatigue.yml, and the history in the player's saved data. */
class FileStorageTest {
    /** The stored value of the player in data/fatigue.yml, or -1 without file or record. */
    private static double stored(ServerHarness h, UUID id, String field) throws Exception {
        Path file = h.server.getRunFolder().toPath().resolve("plugins/BrirotorInsomnia/data/fatigue.yml");
        // Before the first write there is no file, and that reads as -1 instead of failing.
        if (!Files.exists(file)) return -1;
        JsonObject players = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("players");
        return players.has(id.toString()) ? players.getAsJsonObject(id.toString()).get(field).getAsDouble() : -1;
    }

    @Test
    void joinLoadsTheSavedState() throws Exception {
        try (ServerHarness h = ServerHarness.boot()) {
            UUID alice = h.join("Alice").getUniqueId();
            h.console("insomnia admin setfatigue Alice 33");
            // The restarted server is joined again before the read, and the 33 must come back
            // within 0.1.
            try (ServerHarness again = h.restart()) {
                again.join("Alice");
                assertEquals(33, again.server.getServicesManager().load(InsomniaApi.class).fatigue(alice), 0.1);
            }
        }
    }

    @Test
    void periodicFlushWritesChangedPlayers() throws Exception {
        try (ServerHarness h = ServerHarness.boot("fatigue.dirty_flush_seconds=1")) {
            UUID alice = h.join("Alice").getUniqueId(), bob = h.join("Bob").getUniqueId();
            h.console("insomnia admin setfatigue Alice 40");
            h.console("insomnia admin setdebt Bob 25");
            // Up to 15 s covers the one-second flush plus scheduling. Bob's debt is checked
            // without a wait of its own, so the same flush must have written both changed players.
            assertTrue(PluginParts.waitFor(h, 15, () -> stored(h, alice, "fatigue") > 39.9));
            assertEquals(25, stored(h, bob, "sleepDebt"), 0.1);
        }
    }

    @Test
    void quitSavesFiveSecondsLater() throws Exception {
        try (ServerHarness h = ServerHarness.boot()) {
            UUID alice = h.join("Alice").getUniqueId();
            h.console("insomnia admin setfatigue Alice 30");
            h.actions.quit("Alice");
            h.waitSeconds(1);
            // After 1 s the record is missing (-1) or still below 1, so the quit did not write at
            // once.
            assertTrue(stored(h, alice, "fatigue") < 1, "written before the quit delay");
            // Within 15 s the saved 30 appears, which shows the delayed write.
            assertTrue(PluginParts.waitFor(h, 15, () -> stored(h, alice, "fatigue") > 29.9));
        }
    }

    @Test
    void historySurvivesRelogAndRestart() throws Exception {
        try (ServerHarness h = ServerHarness.boot()) {
            h.join("Alice");
            h.console("insomnia admin setfatigue Alice 45");
            // The player quits and rejoins at once, inside the delay before the quit save, and the
            // history still shows the change to 45.0.
            h.actions.quit("Alice");
            h.join("Alice");
            h.cmd("Alice", "insomnia history");
            assertTrue(h.output("Alice").stream().anyMatch(line -> line.contains("-> 45.0")), "after relog");
            try (ServerHarness again = h.restart()) {
                again.join("Alice");
                again.cmd("Alice", "insomnia history");
                var lines = again.output("Alice");
                // The supplier builds the failure text only if the assertion fails, from the lines
                // read after the restart.
                assertTrue(lines.stream().anyMatch(line -> line.contains("-> 45.0")), () -> "after restart: " + lines);
            }
        }
    }
}
