/*
 * Drives the admin subcommands of /insomnia on one booted server that every test shares, where
 * four players join and only Admin is made operator. Console lines go through console(), which
 * throws away earlier console output so each result holds just that command's replies. Screen
 * actions go through click(), which presses a labelled button and returns the player's new output,
 * so screens are chained by feeding each result into the next click. Stored fatigue, debt and
 * stage are read back through the InsomniaApi service, and because players are shared, each test
 * first sets the values it checks.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.brirotor.insomnia.api.InsomniaApi;
import at.brirotor.insomnia.api.InsomniaStage;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs C1-C8: the admin tools, from the console and from the overview screens. */
class AdminToolsTest {
    private static ServerHarness h;
    private static InsomniaApi api;

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot();
        for (String name : List.of("Admin", "Bob", "Carol", "Dora")) h.join(name);
        // Admin needs operator rights to open the overview screens used by the last two tests.
        h.actions.op("Admin", true);
        h.tick(2);
        // The API service is loaded after the joins and two ticks, and reads the same per-player
        // state the commands change.
        api = h.server.getServicesManager().load(InsomniaApi.class);
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    /**
     * Maps a joined player's name to the UUID the API calls expect.
     */
    private static UUID id(String name) { return h.actions.player(name).getUniqueId(); }

    private static String console(String line) {
        // Reading and dropping the pending console output first keeps earlier commands' replies
        // out of the returned text.
        h.consoleOutput();
        h.console(line);
        return String.join("\n", h.consoleOutput());
    }

    private static List<String> click(String player, List<String> screen, String label, String... inputs) {
        // ServerHarness.button picks the button matching the label on the given screen lines, and
        // inputs go along with the click, as the query does for the Search dialog.
        h.actions.click(player, ServerHarness.button(screen, label), inputs);
        return h.output(player);
    }

    @Test
    void getShowsTheTargetsStatusWithItsName() {
        // Fatigue 45 falls in the Exhausted stage, which the get line must name next to the value.
        console("insomnia admin setfatigue Carol 45");
        String got = console("insomnia admin get Carol");
        assertTrue(got.startsWith("Carol: [Insomnia] Fatigue: 45.0") && got.contains("stage: Exhausted"), got);
        // With no action after admin, the branch answers with its usage line.
        assertTrue(console("insomnia admin").contains("Usage: /insomnia admin <get|setfatigue"));
    }

    @Test
    void setFatigueSetsAndShiftsSeveralPlayersAndLeavesAnAuditMarker() {
        assertEquals("Fatigue of Bob is now 55.0.", console("insomnia admin setfatigue Bob 55"));
        assertEquals("Fatigue of Dora is now 81.0.", console("insomnia admin setfatigue Dora 81"));
        // A leading sign shifts instead of setting: Bob's 55 plus 10 gives 65, and Dora's 81 is
        // read back as SLEEP_DEPRIVATION.
        assertEquals("Fatigue of Bob is now 65.0.", console("insomnia admin setfatigue Bob +10"));
        assertEquals(65.0, api.fatigue(id("Bob")), 0.05);
        assertEquals(InsomniaStage.SLEEP_DEPRIVATION, api.stage(id("Dora")));
        // Dora is set to 0, then 24.04, then 40, so the final value follows a non-round one, and
        // the check below has no tolerance.
        console("insomnia admin setfatigue Dora 0");
        console("insomnia admin setfatigue Dora 24.04");
        console("insomnia admin setfatigue Dora 40");
        assertEquals(40.0, api.fatigue(id("Dora")), "stored exactly, not 39.99…");
        // Bob's output is drained first so the join reads only the history page, where console
        // changes appear as CONSOLE -> Bob.
        h.output("Bob");
        h.cmd("Bob", "/insomnia history");
        assertTrue(String.join("\n", h.output("Bob")).contains("CONSOLE -> Bob"));
    }

    @Test
    void setDebtSetsAndShiftsTheDebtOnly() {
        console("insomnia admin setfatigue Carol 30");
        assertEquals("Sleep debt of Carol is now 40.0.", console("insomnia admin setdebt Carol 40"));
        // A leading minus shifts the debt: 40 minus 15 gives 25, while fatigue stays at the 30 set
        // first.
        assertEquals("Sleep debt of Carol is now 25.0.", console("insomnia admin setdebt Carol -15"));
        assertEquals(25.0, api.sleepDebt(id("Carol")), 0.05);
        assertEquals(30.0, api.fatigue(id("Carol")), 0.05);
    }

    @Test
    void sleepRestsFullyAndStartsTheRestedBonus() {
        console("insomnia admin setfatigue Dora 90");
        console("insomnia admin setdebt Dora 50");
        assertEquals("Dora is now fully rested.", console("insomnia admin sleep Dora"));
        assertEquals(0.0, api.fatigue(id("Dora")), 0.05);
        assertEquals(0.0, api.sleepDebt(id("Dora")), 0.05);
        // Besides zeroing fatigue and debt, a full rest starts a 45-minute rested bonus that get
        // reports.
        assertTrue(console("insomnia admin get Dora").contains("rested bonus: 45 min"));
    }

    @Test
    void effectPlaysKnownEffectsAndListsThemOtherwise() {
        console("insomnia admin setfatigue Carol 85");
        // Carol's output is drained so the check below sees only what second_wind sends her, after
        // fatigue 85 was set.
        h.output("Carol");
        assertEquals("The effect was played.", console("insomnia admin effect Carol second_wind"));
        assertTrue(String.join("\n", h.output("Carol")).contains("A second wind keeps you awake"));
        String unknown = console("insomnia admin effect Carol nosuch");
        assertTrue(unknown.startsWith("Unknown effect. Known effects: yawn,") && unknown.contains("second_wind"), unknown);
        // Leaving out the effect name gives the very same listing as an unknown name.
        assertEquals(unknown, console("insomnia admin effect Carol"));
    }

    @Test
    void spawnmobSpawnsAKnownTierAndRefusesAnUnknownOne() {
        Player bob = h.actions.player("Bob");
        // Non-player entities in Bob's world are counted before and after, so tier 1 must add
        // exactly one, while tier 99 is refused.
        long before = bob.getWorld().getEntities().stream().filter(e -> !(e instanceof Player)).count();
        assertEquals("An insomnia mob was spawned.", console("insomnia admin spawnmob Bob 1"));
        assertEquals(before + 1, bob.getWorld().getEntities().stream().filter(e -> !(e instanceof Player)).count());
        assertEquals("No insomnia mob could be spawned.", console("insomnia admin spawnmob Bob 99"));
    }

    @Test
    void overviewListsByFatigueFiltersByNameAndSearchesInTheDialog() {
        console("insomnia admin setfatigue Bob 70");
        console("insomnia admin setfatigue Carol 50");
        console("insomnia admin setfatigue Dora 60");
        console("insomnia admin setfatigue Admin 10");
        // Fatigue 70, 60, 50 and 10 give the order Bob, Dora, Carol, Admin; index 0 is the header
        // and index 1 the page line, so entries start at index 2.
        List<String> lines = List.of(console("insomnia admin overview").split("\n"));
        assertEquals("[Insomnia] Fatigue overview (4)", lines.get(0));
        assertEquals(List.of("Bob", "Dora", "Carol", "Admin"), lines.subList(2, 6).stream().map(l -> l.split(":")[0]).toList());
        // The name filter matches parts of names: "ar" hits only Carol, and "zzz" hits nobody.
        assertTrue(console("insomnia admin overview 1 ar").contains("Fatigue overview (1)\nPage 1/1\nCarol: Exhausted, fatigue 50.0"));
        assertTrue(console("insomnia admin overview 1 zzz").endsWith("\nNo players found (0)."));
        h.cmd("Admin", "/insomnia admin overview");
        // The dialog search "d" matches Dora and Admin whatever the case and leaves out Bob, so
        // the screen counts 2 players.
        String found = String.join("\n", click("Admin", h.output("Admin"), "Search", "d"));
        assertTrue(found.contains("2 players online") && found.contains("] Dora:") && found.contains("] Admin:")
                && !found.contains("] Bob:"), found);
    }

    @Test
    void playerScreenShiftsFatigueAndConfirmsRestAndDebtClearing() {
        console("insomnia admin setfatigue Bob 95");
        console("insomnia admin setdebt Bob 40");
        // Filtering the overview to Bob puts his row on the first page, where the "Bob:" button is
        // pressed to open his screen.
        h.cmd("Admin", "/insomnia admin overview 1 Bob");
        List<String> screen = click("Admin", h.output("Admin"), "Bob:");
        assertTrue(String.join("\n", screen).contains("Fatigue ██████████ 95.0"), screen::toString);
        // The results fit a 20-point step capped at 100: 95 plus 20 stops at 100, then 100 minus
        // 20 gives 80.
        screen = click("Admin", screen, "More fatigue");
        assertTrue(screen.contains("chat: Fatigue of Bob is now 100.0."), screen::toString);
        screen = click("Admin", screen, "Less fatigue");
        assertTrue(screen.contains("chat: Fatigue of Bob is now 80.0."), screen::toString);
        List<String> confirm = click("Admin", screen, "Clear sleep debt");
        assertTrue(String.join("\n", confirm).contains("Clear the sleep debt of Bob? Fatigue 80.0, debt 40.0."), confirm::toString);
        // Declining the confirmation leaves the debt at 40.
        screen = click("Admin", confirm, "✘ No");
        assertEquals(40.0, api.sleepDebt(id("Bob")), 0.05);
        // The inner click opens the confirmation and the outer click answers it with Yes.
        screen = click("Admin", click("Admin", screen, "Clear sleep debt"), "✔ Yes");
        assertTrue(screen.contains("chat: Sleep debt of Bob is now 0.0."), screen::toString);
        screen = click("Admin", click("Admin", screen, "Rest fully"), "✔ Yes");
        assertTrue(screen.contains("chat: Bob is now fully rested.") && String.join("\n", screen).contains("Rested bonus: 45 min"),
                screen::toString);
        assertEquals(0.0, api.fatigue(id("Bob")), 0.05);
    }
}
