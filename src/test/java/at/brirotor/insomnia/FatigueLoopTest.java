/*
 * Drives the awake fatigue loop on one server with round rates: 120 per minute is 2 a second, debt
 * at 60 per minute is half that, updates run every 20 ticks and sprinting doubles the gain. Each
 * test joins its own players through join, which sets a starting fatigue and drops the join chat.
 * After each test every online player quits, so no test sees another's players. Chat is read
 * either at once through chat or gathered over a wait through await. Some tests reach into the
 * FatigueService state or persistent data to skip long waits.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.brirotor.insomnia.api.InsomniaApi;
import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.EffectBudget;
import at.brirotor.insomnia.service.FatigueService;

/** Jobs D1-D7: the fatigue loop while awake. Fatigue runs at 2 a second, stages are split at 15/35/55/75. */
class FatigueLoopTest {
    static ServerHarness h;
    static FatigueService fatigue;

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot("fatigue.base_per_minute=120", "fatigue.debt_per_minute=60", "fatigue.slowdown=1",
                "fatigue.update_interval_ticks=20", "fatigue.stages=[15, 35, 55, 75]", "activity.sprint=2");
        // The service is cast to FatigueService to reach state and the other members used below.
        fatigue = (FatigueService) h.server.getServicesManager().load(InsomniaApi.class);
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    @AfterEach
    void quitAll() { h.server.getOnlinePlayers().forEach(p -> h.actions.quit(p.getName())); }

    static Player join(String name, double fatigueValue) {
        Player player = h.join(name);
        // One tick lets join handling finish before the admin command sets fatigue; the output is
        // then read and dropped, so later chat checks start clean.
        h.tick(1);
        h.console("insomnia admin setfatigue " + name + " " + fatigueValue);
        h.output(name);
        return player;
    }

    /**
     * Fails through orElseThrow if the service holds no state for the player.
     */
    static PlayerFatigueState state(Player player) { return fatigue.state(player.getUniqueId()).orElseThrow(); }

    /**
     * Joins all lines the player was sent since the last read; each call consumes them, so two
     * checks in a row see disjoint text.
     */
    static String chat(String name) { return String.join("\n", h.output(name)); }

    /** Lets the server run (up to the seconds) until the player was sent the text; returns all it was sent. */
    static String await(String name, double seconds, String wanted) {
        StringBuilder seen = new StringBuilder();
        // The predicate runs on each poll and appends the newly read chat, so nothing read during
        // the wait is lost. The result of waitFor is ignored because the caller checks the
        // returned text itself.
        PluginParts.waitFor(h, seconds, () -> seen.append(chat(name)).append('\n').indexOf(wanted) >= 0);
        return seen.toString();
    }

    @Test
    void fatigueAndDebtRiseByActivityAndStagesFollowTheConfiguredBands() {
        Player ann = join("Ann", 0), ben = join("Ben", 0);
        h.actions.sprint("Ben", true);
        // Three seconds at 2 a second is about 6; the wide 1.5 to 7 window allows for join timing
        // and update boundaries. Debt over fatigue is 60/120 = 0.5.
        h.waitSeconds(3);
        double a = fatigue.fatigue(ann.getUniqueId()), b = fatigue.fatigue(ben.getUniqueId());
        assertTrue(a > 1.5 && a < 7, "idle gain " + a);
        assertEquals(2.0, b / a, 0.25, "sprinting doubles the gain");
        assertEquals(0.5, fatigue.sleepDebt(ann.getUniqueId()) / a, 0.05, "debt at half the fatigue rate");
        // Bands are probed at a lower bound and just below it: 14.9 stays RESTED while 15 is
        // TIRED, and 74.9 is OVERMUEDET while 75 is SLEEP_DEPRIVATION, so the bounds are
        // inclusive.
        for (Object[] band : new Object[][] {{14.9, InsomniaStage.RESTED}, {15, InsomniaStage.TIRED},
                {35, InsomniaStage.EXHAUSTED}, {74.9, InsomniaStage.OVERMUEDET}, {75, InsomniaStage.SLEEP_DEPRIVATION}}) {
            fatigue.setFatigue(ann.getUniqueId(), ((Number) band[0]).doubleValue());
            assertEquals(band[1], fatigue.stage(ann.getUniqueId()), "stage at " + band[0]);
        }
    }

    @Test
    void risingStagesAreAnnouncedWithAdviceAndFallingOnesAreSilent() {
        join("Cal", 0);
        join("Dee", 0);
        // Cal stands by a campfire and Dee is moved to x 40, z 40. Both rise into TIRED (32 and 16
        // lie between 15 and 35), and the advice depends on what is near the player.
        h.actions.place("Cal", Material.CAMPFIRE, null);
        h.actions.teleport("Dee", h.actions.at("Dee", "40", "~", "40"));
        h.console("insomnia admin setfatigue Cal 32");
        h.console("insomnia admin setfatigue Dee 16");
        assertTrue(chat("Cal").contains("Rest by the campfire nearby"));
        assertTrue(chat("Dee").contains("Sleep in a bed tonight"));
        // 40 crosses into EXHAUSTED and is announced; dropping to 20 falls back to TIRED and sends
        // nothing with the [Insomnia] tag.
        h.console("insomnia admin setfatigue Cal 40");
        assertTrue(chat("Cal").contains("You are exhausted"));
        h.console("insomnia admin setfatigue Cal 20");
        assertFalse(chat("Cal").contains("[Insomnia]"), "falling stages stay silent");
    }

    @Test
    void sleepDebtRemindersRespectThresholdIntervalAndOptOut() {
        Player eve = join("Eve", 0), fay = join("Fay", 0);
        // The debt is set above the reminder threshold, and the last reminder time is put an hour
        // back, so the interval has passed for both players.
        NamespacedKey last = new NamespacedKey("vystorminsomnia", "debt_reminder_at");
        for (Player p : List.of(eve, fay)) {
            h.console("insomnia admin setdebt " + p.getName() + " 60");
            p.getPersistentDataContainer().set(last, PersistentDataType.LONG, System.currentTimeMillis() - 3_600_000L);
        }
        // Fay opens the sleep settings and clicks the checked reminders toggle to turn it off.
        h.cmd("Fay", "core settings brirotorinsomnia:sleep");
        h.actions.click("Fay", ServerHarness.button(h.output("Fay"), "✔ Sleep debt reminders"));
        h.output("Fay");
        assertTrue(await("Eve", 2, "points of sleep").contains("You owe 6"), "reminder");
        // One more second passes, past another update. Fay, who opted out, got nothing, and Eve
        // got no second reminder because her interval has not passed again.
        h.waitSeconds(1.1);
        assertFalse(chat("Fay").contains("You owe"), "opted out");
        assertFalse(chat("Eve").contains("You owe"), "not again within the interval");
    }

    @Test
    void coffeeSuppressesWithFallingToleranceUntilExhaustedThenCrashes() {
        // Hal starts at 70; the first two coffees work fully and the next two only weakly as
        // tolerance grows.
        Player hal = join("Hal", 70);
        String[] expected = {"You feel awake again", "You feel awake again", "barely helps", "barely helps"};
        for (String message : expected) {
            h.actions.craft("Hal", Material.HONEY_BOTTLE, Material.COCOA_BEANS);
            assertTrue(h.actions.consume("Hal"));
            assertTrue(chat("Hal").contains(message), message);
        }
        PlayerFatigueState state = state(hal);
        // Each dose suppresses 5 less than the one before, 20+15+10+5 = 50. Each also queues a
        // crash of 8 times a factor falling by 0.25, so 8*(1+0.75+0.5+0.25) = 20.
        assertEquals(4, state.stimulantUses());
        assertEquals(20 + 15 + 10 + 5, state.stimulantSuppression(), 1e-9);
        assertEquals(8 * (1 + 0.75 + 0.5 + 0.25), state.stimulantCrashPending(), 1e-9);
        // A fifth dose is refused: consume returns false and the use count stays 4.
        h.actions.craft("Hal", Material.HONEY_BOTTLE, Material.COCOA_BEANS);
        assertFalse(h.actions.consume("Hal"), "an exhausted dose is refused");
        assertTrue(chat("Hal").contains("no longer answers to stimulants"));
        assertEquals(4, state.stimulantUses());
        hal.setGameMode(GameMode.CREATIVE); // no accrual from here on
        double raw = state.rawFatigue();
        // Moving the stimulant's end into the past lets the next update end it: suppression drops
        // to 0 and the queued crash of 20 lands on raw fatigue. The same state object is read
        // before and after, so the service changes it in place.
        state.stimulantUntilEpochMillis(System.currentTimeMillis() - 1);
        assertTrue(await("Hal", 2, "The stimulant wears off").contains("The stimulant wears off"));
        assertEquals(0, state.stimulantSuppression());
        assertEquals(raw + 20, state.rawFatigue(), 1e-9, "crash fatigue added");
    }

    @Test
    void coffeeIsCraftedFromHoneyAndCocoaAndOnlyTheMarkedBottleCounts() {
        Player ivy = join("Ivy", 50);
        // Crafted coffee keeps the honey-bottle material and differs only by its name. A plain
        // honey bottle of the same material adds no stimulant use, so the check goes by the item's
        // mark, not its type.
        var coffee = h.actions.craft("Ivy", Material.HONEY_BOTTLE, Material.COCOA_BEANS);
        assertNotNull(coffee);
        assertEquals(Material.HONEY_BOTTLE, coffee.getType());
        assertTrue(coffee.getItemMeta().getDisplayName().contains("Coffee"));
        h.actions.hold("Ivy", Material.HONEY_BOTTLE, 1);
        h.actions.consume("Ivy");
        assertEquals(0, state(ivy).stimulantUses(), "a plain honey bottle is no stimulant");
    }

    @Test
    void secondWindBoostsOncePerCycleAndChargesItsCost() {
        // 56 puts Jay just above the 55 boundary, in OVERMUEDET.
        Player jay = join("Jay", 56);
        // The effect budget keeps two minutes of calm after a join; end it.
        PluginParts.<EffectBudget>of(h, "effectBudget").calm(jay.getUniqueId(), System.currentTimeMillis() - 200_000L);
        // Within two seconds the second wind starts and grants Speed and Haste.
        assertTrue(await("Jay", 2, "A second wind!").contains("A second wind!"));
        assertTrue(jay.hasPotionEffect(PotionEffectType.SPEED) && jay.hasPotionEffect(PotionEffectType.HASTE));
        jay.setGameMode(GameMode.CREATIVE); // no accrual, but the burst still runs out
        double before = state(jay).rawFatigue();
        // Setting second_wind_due into the past makes the burst end at the next update.
        jay.getPersistentDataContainer().set(new NamespacedKey("vystorminsomnia", "second_wind_due"),
                PersistentDataType.LONG, System.currentTimeMillis() - 1);
        String after = await("Jay", 2, "second wind is over");
        // The extra 1.1 s waits past another update, so a repeat second wind would show up in the
        // text.
        h.waitSeconds(1.1);
        after += chat("Jay");
        assertTrue(after.contains("Your second wind is over (+5 fatigue)"), after);
        assertFalse(after.contains("A second wind!"), "once per awake cycle");
        // The burst costs exactly 5 raw fatigue; creative mode keeps any other gain out.
        assertEquals(before + 5, state(jay).rawFatigue(), 1e-9);
    }
}
