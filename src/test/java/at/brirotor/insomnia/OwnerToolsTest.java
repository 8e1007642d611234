/*
 * Drives the staff tools through chat lines and numbered buttons: the plugin's server settings
 * section, the core config editor, and region flags from a regions.yml written at boot. Boot sets
 * fatigue.slowdown to 0.5 and ops only Alice, so Bob stands for a player without access. The tests
 * share one server and one config.yml; each reads the file back from disk to see what was written,
 * and the first test restores the file after breaking it. cmd and click both drain the player's
 * output first or after, so each returns only the reply to that action.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.brirotor.insomnia.api.InsomniaApi;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs A5-A7: the staff settings section, the core config editor and area flags (A9, the city bonus: SleepTest). */
class OwnerToolsTest {
    private static ServerHarness h;
    private static File config;

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot("fatigue.slowdown=0.5", "fatigue.base_per_minute=1.0");
        config = new File(h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder(), "config.yml");
        // The region "quiet" spans x and z 1000 to 1100 over the full height, with fatigue,
        // hallucinations and day naps turned off.
        Files.writeString(new File(h.server.getPluginManager().getPlugin("brirotor_core").getDataFolder(), "regions.yml").toPath(), """
                regions:
                  quiet: {world: world, min: {x: 1000, y: -64, z: 1000}, max: {x: 1100, y: 320, z: 1100},
                          flags: {fatigue: false, hallucinations: false, day-naps: false}}
                """);
        for (String name : List.of("Alice", "Bob")) h.join(name);
        // Only Alice is op; Bob is used to check the refusal of the staff section.
        h.actions.op("Alice", true);
        h.tick(2);
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    private static List<String> cmd(String player, String line) {
        // Reading once discards older lines, so the list returned after the command holds only its
        // reply.
        h.output(player);
        h.cmd(player, line);
        return h.output(player);
    }

    /** Clicks the button named by the pattern on the first line containing the label. */
    private static List<String> click(String player, List<String> screen, String label, String button, String... inputs) {
        // Takes the first line holding the label and fails with the whole screen if none does.
        String line = screen.stream().filter(l -> l.contains(label)).findFirst().orElseThrow(() -> new AssertionError(label + " in " + screen));
        // Buttons appear as "[n] label"; unlike ServerHarness.button, which keeps the last match
        // across all lines, this takes the first match on one line.
        Matcher m = Pattern.compile("\\[(\\d+)] " + Pattern.quote(button)).matcher(line);
        assertTrue(m.find(), line);
        // The inputs answer the button's prompt, such as the new value "4".
        h.actions.click(player, Integer.parseInt(m.group(1)), inputs);
        return h.output(player);
    }

    private static void teleport(String name, int at) {
        // Teleports to (at, 65, at); 1050 puts the player inside the quiet region.
        h.actions.teleport(name, h.actions.at(name, "" + at, "65", "" + at));
    }

    /**
     * Loads the file afresh on each call, so it sees what the plugin just saved.
     */
    private static double slowdown() { return YamlConfiguration.loadConfiguration(config).getDouble("fatigue.slowdown"); }

    @Test
    void staffSettingsRewriteAndReloadTheConfig() throws Exception {
        List<String> section = cmd("Alice", "/core settings brirotorinsomnia:server");
        assertTrue(section.contains("chat: Server settings of Insomnia."), section::toString);
        List<String> after = click("Alice", section, "Slowdown:", "set", "4");
        assertTrue(after.stream().anyMatch(l -> l.startsWith("chat: Slowdown: 4 ")), after::toString);
        // The new value is in the file on disk, not only in memory.
        assertEquals(4.0, slowdown());
        h.console("insomnia admin setfatigue Alice 0");
        // With fatigue reset to 0, the status estimate reflects the reloaded slowdown.
        assertTrue(String.join("\n", cmd("Alice", "/insomnia status")).contains("Next stage: Tired in about 1 h 20 min."));

        String good = Files.readString(config.toPath());
        // The unclosed "[" makes the file invalid YAML.
        Files.writeString(config.toPath(), good + "broken: [\n");
        String said = String.join("\n", click("Alice", cmd("Alice", "/core settings brirotorinsomnia:server"), "Slowdown:", "set", "6"));
        assertTrue(said.contains("The configuration is invalid and was not applied: config.yml has a YAML error"), said);
        // The broken file is left exactly as it was and the change is not applied.
        assertEquals(good + "broken: [\n", Files.readString(config.toPath()));
        // Restores the valid file so later tests and reloads work.
        Files.writeString(config.toPath(), good);

        // The refusal is the only line Bob gets.
        assertEquals(List.of("chat: That settings section is not available to you."), cmd("Bob", "/core settings brirotorinsomnia:server"));
    }

    @Test
    void configEditorSavesReloadsAndPutsBackRejectedChanges() throws Exception {
        List<String> files = click("Alice", cmd("Alice", "/core config"), "config.yml", "config.yml");
        String list = String.join("\n", files);
        // The web_page section carries a restart marker, and config_version is not offered for
        // editing.
        assertTrue(list.contains("] ▸ web_page ⟳ restart") && !list.contains("config_version"), list);
        List<String> fatigue = click("Alice", files, "▸ fatigue", "▸ fatigue");
        List<String> saved = click("Alice", fatigue, "Slowdown:", "set", "3");
        // The saved value is echoed as the parsed double 3.0.
        assertTrue(saved.contains("chat: Saved config.yml: fatigue.slowdown = 3.0"), saved::toString);
        assertEquals(3.0, slowdown());
        assertTrue(h.log().stream().anyMatch(l -> l.contains("Configuration reloaded")));

        List<String> microsleep = click("Alice", cmd("Alice", "/core config"), "config.yml", "config.yml");
        microsleep = click("Alice", microsleep, "▸ microsleep", "▸ microsleep");
        String before = Files.readString(config.toPath());
        // Setting the minimum to 9 breaks the rule that the maximum is at least the minimum, so
        // the plugin rejects it.
        String said = String.join("\n", click("Alice", microsleep, "duration_min_seconds:", "set", "9"));
        assertTrue(said.contains("The plugin rejected the change; config.yml is unchanged: microsleep.duration_max_seconds must be >= duration_min_seconds"), said);
        // The file stays byte for byte the same.
        assertEquals(before, Files.readString(config.toPath()));
    }

    @Test
    void regionFlagsTurnFeaturesOff() {
        InsomniaApi api = h.server.getServicesManager().load(InsomniaApi.class);
        UUID alice = h.actions.player("Alice").getUniqueId(), bob = h.actions.player("Bob").getUniqueId();
        teleport("Bob", 1050);
        h.console("insomnia admin setfatigue Alice 40");
        h.console("insomnia admin setfatigue Bob 40");
        // In those three seconds Alice's fatigue rises above 40, while Bob, inside the region with
        // fatigue off, stays at exactly 40.
        h.waitSeconds(3);
        assertTrue(api.fatigue(alice) > 40, () -> "Alice " + api.fatigue(alice));
        assertEquals(40.0, api.fatigue(bob));
        // Draining the console first makes the list hold just the two replies, Bob's then Alice's.
        h.consoleOutput();
        h.console("insomnia admin effect Bob yawn");
        h.console("insomnia admin effect Alice yawn");
        assertEquals(List.of("The effect cannot be played right now.", "The effect was played."), h.consoleOutput());
        h.actions.place("Bob", Material.RED_BED, null);
        h.output("Bob");
        h.actions.bed("Bob", null);
        // The day-naps flag of the region refuses the bed and names the feature.
        assertTrue(h.output("Bob").contains("chat: That is not allowed here (Day naps)."));
    }
}
