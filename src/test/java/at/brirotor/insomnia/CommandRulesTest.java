/*
 * Checks the gates of the /insomnia command tree on one server shared by the tests: which
 * subcommands each permission reaches and tab-completes, which ones refuse the console, how the
 * menu and admin-tools switches in config.yml hide subcommands after a reload, how history pages
 * are cut and checked, and how admin input is parsed and clamped. console() and cmd() drop earlier
 * output before running a line, and cmd() strips the chat prefix so replies compare as plain text.
 * Permission and config changes are undone in finally blocks so the other tests see the defaults.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under B and C: the command tree's permissions and visibility, history paging, admin error paths. */
class CommandRulesTest {
    private static final String NO_PERMISSION = "You do not have permission to use this command.";
    private static ServerHarness h;

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot();
        for (String name : List.of("Op", "Pia", "Quinn")) h.join(name);
        h.actions.op("Op", true);
        h.tick(2);
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    private static String console(String line) {
        h.consoleOutput();
        h.console(line);
        return String.join("\n", h.consoleOutput());
    }

    private static String cmd(String player, String line) {
        h.output(player);
        h.cmd(player, line);
        return String.join("\n", h.output(player)).replace("chat: ", "");
    }

    /**
     * Writes both switches into the plugin's config.yml and then reloads from the console;
     * asserting the reload message makes sure the new values are in effect before the test goes
     * on.
     */
    private static void gates(boolean menu, boolean adminTools) throws Exception {
        File file = new File(h.server.getRunFolder(), "plugins/BrirotorInsomnia/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("menu.enabled", menu);
        config.set("admin_tools.enabled", adminTools);
        config.save(file);
        assertEquals("[Insomnia] The configuration was reloaded.", console("insomnia admin reload"));
    }

    @Test
    void permissionsSplitUseAndAdminAndPlayerOnlySubsRefuseTheConsole() {
        // Without operator rights Pia's completions stop before admin, while Op gets admin added
        // at the end.
        assertEquals(List.of("menu", "status", "history", "triggers"), h.actions.tab("Pia", "insomnia "));
        assertEquals(List.of("menu", "status", "history", "triggers", "admin"), h.actions.tab("Op", "insomnia "));
        assertEquals(NO_PERMISSION, cmd("Pia", "/insomnia admin reload"));
        assertEquals(NO_PERMISSION, cmd("Pia", "/insomnia admin get Pia"));
        // Removing insomnia.use shuts Quinn out of every subcommand and all completion, while Op,
        // still an operator, keeps the admin branch.
        h.actions.player("Quinn").setPermission("insomnia.use", false);
        h.actions.player("Op").setPermission("insomnia.use", false);
        try {
            assertEquals(NO_PERMISSION, cmd("Quinn", "/insomnia status"));
            assertEquals(NO_PERMISSION, cmd("Quinn", "/insomnia"));
            assertEquals(List.of(), h.actions.tab("Quinn", "insomnia "));
            // insomnia.admin alone reaches the admin subs.
            assertTrue(cmd("Op", "/insomnia admin get Pia").startsWith("Pia: [Insomnia] Fatigue:"));
        } finally {
            // Setting null in finally puts the permission back even when an assertion above fails.
            h.actions.player("Quinn").setPermission("insomnia.use", null);
            h.actions.player("Op").setPermission("insomnia.use", null);
        }
        // Player-only subs, with or without a page number, give the generic refusal from the
        // console, and the bare command answers with its own prefixed message.
        for (String sub : List.of("status", "history", "triggers", "history 1")) {
            assertEquals("Only players can use this command.", console("insomnia " + sub), sub);
        }
        assertEquals("[Insomnia] Only players can use this.", console("insomnia"));
        assertTrue(console("insomnia admin get Pia").startsWith("Pia: [Insomnia] Fatigue:"));
    }

    @Test
    void switchesHideSubsAfterAReloadAndReloadAlwaysWorks() throws Exception {
        try {
            // With admin tools off, only reload stays in the admin branch, while player subs and
            // the admin player view keep working.
            gates(true, false);
            assertEquals("Usage: /insomnia admin [reload]", console("insomnia admin get Pia"));
            assertEquals("Usage: /insomnia admin [reload]", cmd("Op", "/insomnia admin overview"));
            assertEquals(List.of("reload"), h.actions.tab("Op", "insomnia admin "));
            assertTrue(cmd("Pia", "/insomnia status").startsWith("[Insomnia] Fatigue:"));
            assertTrue(cmd("Op", "/core playermenu Pia").contains("Pia (Rested)"), "admins see the player view");
            // With both switches off, bare /insomnia reports the feature as off, player subs fall
            // back to the usage text, and only admin is left in completions.
            gates(false, false);
            assertEquals("[Insomnia] This feature is switched off.", cmd("Pia", "/insomnia"));
            assertTrue(cmd("Pia", "/insomnia status").startsWith("Usage: /insomnia\n"));
            assertTrue(cmd("Pia", "/insomnia history 1").startsWith("Usage: /insomnia\n"));
            assertEquals(List.of("admin"), h.actions.tab("Op", "insomnia "));
        } finally {
            // Both switches are turned back on in finally so the rest of the class runs with the
            // full tree.
            gates(true, true);
        }
        assertEquals(List.of("menu", "status", "history", "triggers", "admin"), h.actions.tab("Op", "insomnia "));
        assertTrue(console("insomnia admin get Pia").startsWith("Pia: [Insomnia] Fatigue:"));
        assertTrue(cmd("Op", "/core playermenu Pia").contains("fatigue: "));
    }

    @Test
    void historyPagesEightEntriesAndRejectsPagesItHasNot() {
        // Rita joins fresh so her history holds only the ten console sets below.
        h.join("Rita");
        h.tick(1);
        for (int i = 1; i <= 10; i++) console("insomnia admin setfatigue Rita " + i);
        // Ten entries at eight per page give two pages; the oldest entry, fatigue 1.0, lands on
        // page 2, so the newest come first.
        String first = cmd("Rita", "/insomnia history");
        assertTrue(first.startsWith("Fatigue history\nPage 1/2\n"), first);
        assertEquals(8, first.lines().filter(line -> line.contains("CONSOLE -> Rita")).count(), first);
        String second = cmd("Rita", "/insomnia history 2");
        assertTrue(second.startsWith("Fatigue history\nPage 2/2\n") && second.contains("fatigue 1.0, debt"), second);
        // A page past the end, zero, a negative or a non-number all get the same answer naming the
        // page count.
        for (String page : List.of("3", "0", "-1", "x")) {
            assertEquals("No such page. There are 2 pages.", cmd("Rita", "/insomnia history " + page), page);
        }
        // Triggers has a single page, so asking for page 2 is refused.
        assertEquals("No such page. There are 1 pages.", cmd("Rita", "/insomnia triggers 2"));
        // Completion offers exactly the page numbers that exist.
        assertEquals(List.of("1", "2"), h.actions.tab("Rita", "insomnia history "));
    }

    @Test
    void adminToolsRejectBadInputAndClampValues() {
        h.join("Tess");
        h.tick(1);
        assertEquals("[Insomnia] Player not found.", console("insomnia admin setfatigue Nobody 10"));
        assertEquals("/insomnia admin setfatigue <player> <0-100|+n|-n>", console("insomnia admin setfatigue Tess"));
        assertEquals("/insomnia admin spawnmob <player> <tier>", console("insomnia admin spawnmob Tess"));
        // Plain words, NaN, Infinity, a lone sign and a comma decimal are all rejected as numbers.
        for (String bad : List.of("abc", "NaN", "Infinity", "+")) {
            assertEquals("[Insomnia] That is not a valid number.", console("insomnia admin setfatigue Tess " + bad), bad);
        }
        assertEquals("[Insomnia] That is not a valid number.", console("insomnia admin setdebt Tess 1,5"));
        assertEquals("[Insomnia] That is not a valid number.", console("insomnia admin spawnmob Tess one"));
        // Values are clamped to 0..100: 95 plus 10 stops at 100, minus 200 from 100 ends at 0, and
        // debt 0 minus 5 stays at 0.
        assertEquals("Fatigue of Tess is now 95.0.", console("insomnia admin setfatigue Tess 95"));
        assertEquals("Fatigue of Tess is now 100.0.", console("insomnia admin setfatigue Tess +10"));
        assertEquals("Fatigue of Tess is now 0.0.", console("insomnia admin setfatigue Tess -200"));
        assertEquals("Sleep debt of Tess is now 0.0.", console("insomnia admin setdebt Tess -5"));
        // A page that is not a positive number shows the usage line.
        assertEquals("/insomnia admin overview [page] [name]", console("insomnia admin overview x"));
        assertEquals("/insomnia admin overview [page] [name]", console("insomnia admin overview 0"));
        assertTrue(console("insomnia admin overview 9").contains("\nPage 1/1\n"), "a page past the end is clamped");
        // Once Tess has quit, looking her up by name fails.
        h.actions.quit("Tess");
        assertEquals("[Insomnia] Player not found.", console("insomnia admin sleep Tess"));
    }
}
