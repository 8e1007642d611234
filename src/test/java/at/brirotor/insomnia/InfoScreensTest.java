/*
 * Walks through the player-facing screens on one server with four players, the first of them an
 * operator. It covers the /insomnia menu and its tabs, the status and history dialogs, chat
 * commands, the client HUD, the token web page and the core player-menu entry. The cmd helper
 * drains output before each command so the reply can be checked alone, and buttons are clicked by
 * their label through ServerHarness.button. Tests that check numbers first set them by admin
 * commands, which also put CONSOLE entries into the history.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs B1-B8: the player's screens, chat commands, client HUD, web page and player-menu entry. */
class InfoScreensTest {
    private static ServerHarness h;

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot();
        for (String name : List.of("Alice", "Bob", "Carol", "Dave")) h.join(name);
        // Alice is made operator for the admin views, and the join output is drained so the first
        // reply read is a clean one.
        h.actions.op("Alice", true);
        h.tick(2);
        for (String name : List.of("Alice", "Bob", "Carol", "Dave")) h.output(name);
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    private static String said(String player) { return String.join("\n", h.output(player)); }

    private static List<String> cmd(String player, String line) {
        // Pending lines are dropped before the command, so the returned list holds only the reply.
        h.output(player);
        h.cmd(player, line);
        return h.output(player);
    }

    /**
     * Finds the button by its label in the given screen lines, clicks it with any inputs and
     * returns what the click produced.
     */
    private static List<String> click(String player, List<String> screen, String label, String... inputs) {
        h.actions.click(player, ServerHarness.button(screen, label), inputs);
        return h.output(player);
    }

    @Test
    void menuPanelShowsTabsAndOnlyAdminsGetTheStaffFooter() {
        String admin = String.join("\n", cmd("Alice", "/insomnia"));
        assertTrue(admin.contains("» Status «") && admin.contains("Next stage:"), admin);
        // The operator's panel shows the Overview tab; Bob, using the /vinsomnia alias, does not
        // get it.
        assertTrue(admin.contains("] Settings") && admin.contains("] Overview") && admin.contains("] Web page"), admin);
        List<String> panel = cmd("Bob", "/vinsomnia");
        assertFalse(String.join("\n", panel).contains("Overview"), panel::toString);
        String history = String.join("\n", click("Bob", panel, "History"));
        assertTrue(history.contains("» History «") && history.contains("kept across restarts"), history);
    }

    @Test
    void statusDialogOpensFromTheOverviewAndLeadsToTheHistoryDialog() {
        h.console("insomnia admin setfatigue Alice 30");
        List<String> dialog = click("Alice", cmd("Alice", "/insomnia admin overview"), "Back to the menu");
        String text = String.join("\n", dialog);
        // The dialog writes 30 as "30,0", while the chat status further down writes 42.5 with a
        // point.
        assertTrue(text.contains("Stage: Tired") && text.contains("30,0") && text.contains("] Web page"), text);
        String history = String.join("\n", click("Alice", dialog, "History"));
        // Admin changes carry the "CONSOLE -> name" marker, and the dialog links on to Triggers.
        assertTrue(history.contains("CONSOLE -> Alice") && history.contains("] Triggers"), history);
    }

    @Test
    void statusInChatShowsTheMeters() {
        h.console("insomnia admin setfatigue Bob 42.5");
        h.console("insomnia admin setdebt Bob 12");
        String status = String.join("\n", cmd("Bob", "/insomnia status"));
        // 42.5 falls in Exhausted, so the next stage shown is Overtired.
        assertTrue(status.contains("Fatigue: 42.5, sleep debt: 12.0, stage: Exhausted"), status);
        assertTrue(status.contains("Next stage: Overtired in about"), status);
    }

    @Test
    void historyListsNewestFirstWithAdminMarkers() {
        h.console("insomnia admin setfatigue Carol 20");
        h.console("insomnia admin setfatigue Carol 35");
        List<String> lines = cmd("Carol", "/insomnia history");
        // Header and page lines come first, then the newest entry, 35.0, before 20.0; the
        // retention note closes the list.
        assertEquals("chat: Fatigue history", lines.get(0));
        assertEquals("chat: Page 1/1", lines.get(1));
        assertTrue(lines.get(2).contains("fatigue 35.0") && lines.get(2).contains("CONSOLE -> Carol"), lines::toString);
        assertTrue(lines.get(3).contains("fatigue 20.0"), lines::toString);
        assertTrue(lines.getLast().contains("kept across restarts"), lines::toString);
    }

    @Test
    void triggersListOnlyHallucinations() {
        h.join("Erin");
        h.tick(1);
        // Erin is new, so the list starts empty. After an admin setfatigue and a played second
        // wind, only the second wind appears, because admin changes are not hallucination
        // triggers.
        assertTrue(String.join("\n", cmd("Erin", "/insomnia triggers")).contains("No hallucination triggers yet."));
        h.console("insomnia admin setfatigue Erin 85");
        h.console("insomnia admin effect Erin second_wind");
        String lines = String.join("\n", cmd("Erin", "/insomnia triggers"));
        assertTrue(lines.startsWith("chat: Hallucination triggers"), lines);
        assertTrue(lines.contains("Second wind while Sleep deprived") && !lines.contains("CONSOLE ->"), lines);
    }

    @Test
    void clientHudGetsBarsAndAStageToastInsteadOfTheChatLine() {
        h.console("insomnia admin setfatigue Carol 0");
        h.output("Carol");
        // Marking Carol as a client user makes the HUD put bars for fatigue and debt; the fatigue
        // bar is labelled "Fatigue 0 - Rested" with 5 segments.
        h.actions.client("Carol", null);
        h.tick(1);
        String put = said("Carol");
        assertTrue(put.contains("[hud] put fatigue") && put.contains("label=Fatigue 0 - Rested segments=5"), put);
        assertTrue(put.contains("[hud] put debt"), put);
        // Rising to 70 sends an Overtired toast and patches the bar value, and the chat
        // announcement is left out.
        h.console("insomnia admin setfatigue Carol 70");
        String toast = said("Carol");
        assertTrue(toast.contains("[hud] toast title=Overtired") && toast.contains("[hud] patch fatigue value=70"), toast);
        assertFalse(toast.contains("chat: [Insomnia] You are overtired"), toast);
    }

    @Test
    void webPageAnswersTheTokenHolderOnly() throws Exception {
        h.console("insomnia admin setfatigue Bob 42.5");
        h.console("insomnia admin setfatigue Alice 10");
        // Each player's link comes from the Web page button; the admin reaches it by going from
        // the overview back to the menu.
        String bob = link(click("Bob", cmd("Bob", "/insomnia"), "Web page"));
        String alice = link(click("Alice", click("Alice", cmd("Alice", "/insomnia admin overview"), "Back to the menu"), "Web page"));
        // Replacing "/?" with "/status?" keeps the token and asks for the status JSON. Bob's 42.5
        // gives stage exhausted, and Alice's token returns her own 10.0.
        String status = get(bob.replace("/?", "/status?"));
        assertTrue(status.startsWith("200 ") && status.contains("\"stage\":\"exhausted\"") && status.contains("\"fatigue\":42.5"), status);
        assertTrue(get(alice.replace("/?", "/status?")).contains("\"fatigue\":10.0"));
        String history = get(bob.replace("/?", "/history?"));
        assertTrue(history.startsWith("200 ") && history.contains("\"intervalSeconds\":60") && history.contains("\"points\":[["), history);
        // Cutting the query from "?token=" onward and appending status asks without a token, which
        // gets 401.
        assertTrue(get(bob.replaceAll("\\?token=.*", "status")).startsWith("401 "));
        // With insomnia.use denied, the valid token gets 403; the finally block resets the
        // permission to unset even if the assertion fails.
        h.actions.player("Bob").setPermission("insomnia.use", false);
        try {
            assertTrue(get(bob.replace("/?", "/status?")).startsWith("403 "));
        } finally {
            h.actions.player("Bob").setPermission("insomnia.use", null);
        }
    }

    private static String link(List<String> lines) {
        // Matches the web line's link, with or without a leading bracket, and captures the local
        // URL up to and including the token.
        Matcher m = Pattern.compile("\\[web] Fatigue: \\[?(http://127\\.0\\.0\\.1:\\d+/m/insomnia/\\?token=\\w+)").matcher(String.join("\n", lines));
        assertTrue(m.find(), lines::toString);
        return m.group(1);
    }

    /** The web handlers hop onto the server thread, so the server ticks while the answer is awaited. */
    private static String get(String url) throws Exception {
        // sendAsync leaves the test thread free to tick the server. Ticking in the loop, with a 2
        // ms pause, lets the handler's server-thread step run while the test waits. The result is
        // the status code, a space and the body.
        CompletableFuture<HttpResponse<String>> answer = HttpClient.newHttpClient()
                .sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        while (!answer.isDone()) {
            h.tick(1);
            Thread.sleep(2);
        }
        return answer.get().statusCode() + " " + answer.get().body();
    }

    @Test
    void playerMenuEntryShowsNumbersToAdminsAndOpensTheirPlayerScreen() {
        // At 70 the operator sees the stage and the number, while a non-operator sees only the
        // stage and a description, without 70.0. Clicking the name opens Dave's admin screen with
        // a Rest fully action.
        h.console("insomnia admin setfatigue Dave 70");
        List<String> admin = cmd("Alice", "/core playermenu Dave");
        assertTrue(String.join("\n", admin).contains("Stage: Overtired, fatigue: 70.0"), admin::toString);
        String player = String.join("\n", cmd("Carol", "/core playermenu Dave"));
        assertTrue(player.contains("Dave (Overtired)") && player.contains("Looks overtired.") && !player.contains("70.0"), player);
        String screen = String.join("\n", click("Alice", admin, "Dave"));
        assertTrue(screen.contains("━━ Dave ━━") && screen.contains("] Rest fully"), screen);
    }
}
