/*
 * Boots without the core plugin and checks the fallback mode end to end. It covers fatigue kept in
 * lite-fatigue.yml keyed by player UUID, chat messages when a stage border is crossed, rest in a
 * bed, and saves at quit and at disable. The values are seeded just below the stage borders, so a
 * second or so of play is enough to cross them.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Job L1: without the core the plugin runs its lite mode. */
class LiteModeTest {
    @Test
    void liteModeTiresPlayersTellsRisingStagesAndSavesTheFile() throws Exception {
        try (ServerHarness h = ServerHarness.bootWithoutCore()) {
            assertTrue(h.log().stream().anyMatch(l -> l.contains("Running in Lite mode.")), h.log()::toString);
            for (String name : List.of("Alice", "Bob", "Carol")) h.join(name);
            String alice = h.actions.player("Alice").getUniqueId().toString(), bob = h.actions.player("Bob").getUniqueId().toString(),
                    carol = h.actions.player("Carol").getUniqueId().toString();
            // Restart the plugin on a prepared file: just below a stage, and Carol just above rested.
            Plugin plugin = h.server.getPluginManager().getPlugin("BrirotorInsomnia");
            File file = new File(plugin.getDataFolder(), "lite-fatigue.yml");
            // Disabling first keeps the plugin from overwriting the seeded file before it is read
            // back at enable.
            h.server.getPluginManager().disablePlugin(plugin);
            Files.createDirectories(file.toPath().getParent());
            // Alice at 19.9995 and Bob at 39.9995 sit just below 20 and 40, the tired and
            // exhausted borders in the messages checked below; Carol at 20.5 must sleep back below
            // 20 to be told she is rested.
            Files.writeString(file.toPath(), alice + ": 19.9995\n" + bob + ": 39.9995\n" + carol + ": 20.5\n");
            h.server.getPluginManager().enablePlugin(plugin);
            h.actions.op("Alice", true);
            // Alice rejoins as op, which is when the lite-mode notice is expected.
            h.actions.quit("Alice");
            h.join("Alice");
            assertTrue(h.output("Alice").contains("chat: " + LiteMode.NOTICE));
            h.actions.time("set", "night", null);
            h.actions.place("Carol", Material.RED_BED, null);
            h.actions.bed("Carol", null);
            // Drains everyone's output so that only the messages from the wait below are checked.
            for (String name : List.of("Alice", "Bob", "Carol")) h.output(name);
            h.waitSeconds(1.5);
            assertTrue(h.output("Alice").contains("chat: You feel tired."));
            assertTrue(h.output("Bob").contains("chat: You feel exhausted."));
            assertTrue(h.output("Carol").contains("chat: You feel rested."));
            h.actions.quit("Bob");
            h.waitSeconds(0.5);
            // Carol's value is already below 20 right after Bob's quit, which shows that the file
            // was written at the quit and not only at disable.
            double atQuit = YamlConfiguration.loadConfiguration(file).getDouble(carol);
            assertTrue(atQuit < 20, "saved on quit: " + atQuit);
            h.waitSeconds(1);
            h.server.getPluginManager().disablePlugin(plugin);
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
            // After disable, Carol has lost more than another 0.5 from sleeping, while Alice and
            // Bob have kept rising past their borders.
            assertTrue(saved.getDouble(carol) < atQuit - 0.5 && saved.getDouble(alice) > 20 && saved.getDouble(bob) > 40, saved::saveToString);
        }
    }
}
