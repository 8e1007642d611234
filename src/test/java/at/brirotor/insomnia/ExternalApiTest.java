/*
 * Exercises the plugin from outside, the way another plugin would use it: the InsomniaApi service
 * comes from the Bukkit services manager, the two change events are caught by a listener, and
 * placeholders and rankings come through the core API. One server is booted for both tests, with
 * slow passive fatigue and one-second sleep phases, so accrual barely moves the values asserted
 * and a full sleep ends within the wait. Both tests share the server, its two players and the
 * recorded event list, so their order is fixed. Each test restores any config value it flips.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.RankingSource;
import at.brirotor.insomnia.api.InsomniaApi;
import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.event.InsomniaStageChangeEvent;
import at.brirotor.insomnia.event.PlayerSleepStageChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

/** Jobs I1-I4 (the InsomniaApi service and the events) and H1-H2 (placeholders and rankings) as another plugin uses them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExternalApiTest {
    private static ServerHarness h;
    private static InsomniaApi api;
    private static PlaceholderInterface placeholders;
    /**
     * Holds lines recorded by Spy in firing order, such as "Alice RESTED>EXHAUSTED" or "sleep
     * Alice AWAKE>FALLING_ASLEEP". A copy-on-write list lets the tests filter and compare it while
     * listeners may still append to it.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Turns each event into one line of player name and previous>current stage. The sleep handler
     * adds a leading "sleep " so both kinds can share one list and still be told apart by prefix.
     */
    public static final class Spy implements Listener {
        @EventHandler public void stage(InsomniaStageChangeEvent e) { events.add(e.player().getName() + " " + e.previous() + ">" + e.current()); }
        @EventHandler public void sleep(PlayerSleepStageChangeEvent e) { events.add("sleep " + e.player().getName() + " " + e.previous() + ">" + e.current()); }
    }

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot("fatigue.slowdown=0.5", "fatigue.base_per_minute=1.0", "sleep.falling_asleep_seconds=1", "sleep.light_sleep_seconds=1", "sleep.deep_sleep_seconds=1");
        Plugin plugin = h.server.getPluginManager().getPlugin("BrirotorInsomnia");
        h.server.getPluginManager().registerEvents(new Spy(), plugin);
        // The API is looked up as any other plugin would look it up, rather than through the
        // plugin's own classes.
        api = h.server.getServicesManager().load(InsomniaApi.class);
        // The core API is cast to API to reach placeholders(); orElseThrow fails the boot if no
        // core API is present.
        placeholders = ((API) CoreApi.api().orElseThrow()).placeholders();
        for (String name : List.of("Alice", "Bob")) h.join(name);
        // Two ticks let join handling finish before the first test reads state.
        h.tick(2);
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    private static UUID id(String name) { return h.actions.player(name).getUniqueId(); }

    /**
     * Edits config.yml on disk and runs the admin reload command, so the plugin rereads the file
     * the way a server owner's change would arrive. The assertion fails early if the expected text
     * is absent. Otherwise String.replace would leave the file unchanged and the test would go on
     * checking the old setting.
     */
    private static void reload(String from, String to) throws Exception {
        File file = new File(h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder(), "config.yml");
        String text = Files.readString(file.toPath());
        assertTrue(text.contains(from), from);
        Files.writeString(file.toPath(), text.replace(from, to));
        h.console("insomnia admin reload");
    }

    @Test
    @Order(1)
    void anotherPluginReadsAndChangesFatigueAndSeesStageChanges() throws Exception {
        UUID alice = id("Alice"), stranger = UUID.randomUUID();
        // A UUID the plugin never saw reads as 0 fatigue and RESTED, but writing to it throws
        // IllegalStateException. Reads fall back to defaults, while writes need a known player.
        assertEquals(0.0, api.fatigue(stranger));
        assertEquals(InsomniaStage.RESTED, api.stage(stranger));
        assertThrows(IllegalStateException.class, () -> api.addFatigue(stranger, 5));
        // The reset comes before the list is cleared, so any event the reset itself fires is not
        // counted.
        h.console("insomnia admin setfatigue Alice 0");
        events.clear();
        // Adding 45 jumps straight to EXHAUSTED, and the expected list below has one
        // RESTED>EXHAUSTED entry with no TIRED step. The event therefore reports the old and new
        // stage of a change, not each band crossed.
        api.addFatigue(alice, 45);
        assertEquals(InsomniaStage.EXHAUSTED, api.stage(alice));
        // Negative amounts to either method leave fatigue at 45, so a sign does not turn an add
        // into a reduce or the reverse.
        api.reduceFatigue(alice, -5);
        api.addFatigue(alice, -5);
        assertEquals(45.0, api.fatigue(alice), 0.01);
        // 45 - 30 = 15, which fires EXHAUSTED>RESTED: under the default bands used here, 15 is
        // still RESTED.
        api.reduceFatigue(alice, 30);
        assertEquals(15.0, api.fatigue(alice), 0.01);
        // The set to 19.99 and the wait yield the RESTED>TIRED entry, and the set to 61.26 then
        // adds TIRED>OVERMUEDET, closing the four-entry list.
        h.console("insomnia admin setfatigue Alice 19.99");
        h.waitSeconds(1.5);
        h.console("insomnia admin setfatigue Alice 61.26");
        assertEquals(List.of("Alice RESTED>EXHAUSTED", "Alice EXHAUSTED>RESTED", "Alice RESTED>TIRED", "Alice TIRED>OVERMUEDET"), events);

        Player player = h.actions.player("Alice");
        // %sleep_fatigue% shows 61.26 with one decimal as 61.3, and the _int form shows 61. The
        // debt is untouched at 0.0, %sleep_stage% gives the enum name and %sleep_stage_name% gives
        // the display text.
        String all = "%sleep_fatigue% %sleep_fatigue_int% %sleep_debt% %sleep_stage% [%sleep_stage_name%] %sleep_sleeping% %sleep_rested% %sleep_caffeine_doses%";
        assertEquals("61.3 61 0.0 OVERMUEDET [Overtired] false false 0", placeholders.resolve(all, player));
        // With fatigue disabled, both fatigue placeholders and the stage name resolve to empty
        // text, leaving " [] ". Sleeping, rested and caffeine doses still resolve.
        reload("fatigue:\n  enabled: true", "fatigue:\n  enabled: false");
        assertEquals(" [] false false 0", placeholders.resolve("%sleep_fatigue%%sleep_fatigue_int% [%sleep_stage_name%] %sleep_sleeping% %sleep_rested% %sleep_caffeine_doses%", player));
        reload("fatigue:\n  enabled: false", "fatigue:\n  enabled: true");
    }

    @Test
    @Order(2)
    void sleepingFiresTheSleepStagesAndNightsAndDreamsAreRanked() throws Exception {
        // Night is set so the beds can be used.
        h.actions.time("set", "night", null);
        // Different fatigue and different choices per player let the rankings below tell nights
        // from dreams.
        h.console("insomnia admin setfatigue Alice 5");
        h.console("insomnia admin setfatigue Bob 50");
        events.clear();
        for (String name : List.of("Alice", "Bob")) {
            // Each player goes to a separate spot (x 100 or 200), so their beds do not share a
            // place.
            h.actions.teleport(name, h.actions.at(name, name.equals("Alice") ? "100" : "200", "65", "100"));
            h.actions.place(name, Material.RED_BED, null);
            // Output read here is discarded, so the dialog search below sees only what the bed
            // produced.
            h.output(name);
            h.actions.bed(name, null);
            h.tick(2);
            // The option is clicked by position. The text before the wanted option is split on
            // "](/", which separates the links, so a prefix holding two links gives 3 pieces and
            // clicks button 3, the one right after them.
            String dialog = h.output(name).stream().filter(l -> l.contains("How long do you want to sleep?")).findFirst().orElseThrow();
            String choice = dialog.substring(0, dialog.indexOf(name.equals("Alice") ? "[Rest until recovered" : "[[Dream]"));
            h.actions.click(name, choice.split("\\]\\(/", -1).length);
        }
        // Alice must be asleep right after the click; the wait then gives her up to 30 s to wake
        // on her own.
        assertTrue(api.isSleeping(id("Alice")));
        assertTrue(PluginParts.waitFor(h, 30, () -> !api.isSleeping(id("Alice"))));
        // Alice's sleep events, picked out by prefix, must pass through each phase in order and
        // end with RESTED>AWAKE.
        assertEquals(List.of("sleep Alice AWAKE>FALLING_ASLEEP", "sleep Alice FALLING_ASLEEP>LIGHT_SLEEP", "sleep Alice LIGHT_SLEEP>DEEP_SLEEP",
                "sleep Alice DEEP_SLEEP>RESTED", "sleep Alice RESTED>AWAKE"), events.stream().filter(e -> e.startsWith("sleep Alice")).toList());
        // Alice counts one night and Bob one dream, and each ranking holds only that player, so
        // Bob's dream did not count as a night when this was read.
        assertEquals(List.of(new RankingSource.Row(id("Alice"), "Alice", 1)), placeholders.top("sleep", "nights", 5));
        assertEquals(List.of(new RankingSource.Row(id("Bob"), "Bob", 1)), placeholders.top("sleep", "dreams", 5));
        // A null player still resolves the top-list placeholders.
        assertEquals("Alice 1 / Bob", placeholders.resolve("%sleep_top_nights_1_name% %sleep_top_nights_1_value% / %sleep_top_dreams_1_name%", null));
        reload("rankings:\n  enabled: true", "rankings:\n  enabled: false");
        // With rankings disabled, the top list is empty.
        assertTrue(placeholders.top("sleep", "nights", 5).isEmpty());
        reload("rankings:\n  enabled: false", "rankings:\n  enabled: true");
    }
}
