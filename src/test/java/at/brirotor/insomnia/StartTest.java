package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsInFullModeAndAnAdminSetsFatigue() throws Exception {
        try (ServerHarness h = ServerHarness.boot()) {
            assertTrue(h.log().stream().anyMatch(line -> line.contains("Enabled; city=")), () -> "log: " + h.log());
            h.join("Alice");
            h.tick(1);
            h.console("/insomnia admin setfatigue Alice 50");
            var console = h.consoleOutput();
            assertTrue(console.stream().anyMatch(line -> line.contains("Fatigue of Alice is now 50")), () -> "console: " + console);
        }
    }
}
