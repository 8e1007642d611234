/*
 * Drives the plugin's sleep and rest features end to end on one booted test server, using player
 * actions, console commands and the chat each player receives. The server starts once for the
 * class with one-second sleep stages and a fixed night speed, and every test shares it, the world
 * and the fatigue service; after each test all players quit and any storm is stopped. Helpers make
 * a tired player beside a bed, put them to bed at a set time, read their chat, run chat links and
 * wait for a message. Tests then check fatigue, sleep debt, sleeping state, world time and
 * weather.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.brirotor.insomnia.api.InsomniaApi;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.SleepService;
import standin.server.world.StandInPlayer;
import standin.server.world.StandInWorld;

/** Jobs E1-E10: sleep and rest. Sleep stages last 1 s each; the night runs at x40. */
class SleepTest {
    static ServerHarness h;
    static FatigueService fatigue;
    static World world;

    @BeforeAll
    static void boot() throws Exception {
        // Three one-second stages make a whole night of stages last 3 s, which is the "rested in 3
        // s" the first test expects; equal min and max speeds fix the night at x40, which the
        // "time runs x40" text reflects.
        h = ServerHarness.boot("sleep.falling_asleep_seconds=1", "sleep.light_sleep_seconds=1",
                "sleep.deep_sleep_seconds=1", "sleep.quality.min=0.5", "sleep.quality.max=1.2",
                "rest.campfire.settle_seconds=1", "rest.campfire.fatigue_per_second=10",
                "sleep.acceleration.min_speed=40", "sleep.acceleration.max_speed=40");
        // Casting the registered API service lets tests read fatigue and debt directly; boot fails
        // with a ClassCastException if a different implementation is registered.
        fatigue = (FatigueService) h.server.getServicesManager().load(InsomniaApi.class);
        world = h.server.getWorld("world");
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    @AfterEach
    void quitAll() {
        // Removing every player keeps sleepers and chat from one test out of the next; the storm
        // is cleared because several tests turn it on.
        h.server.getOnlinePlayers().forEach(p -> h.actions.quit(p.getName()));
        world.setStorm(false);
    }

    /** A player at x (z 0) with a bed in front of it. */
    static Player sleeper(String name, int x, double fatigueValue) {
        // The tick after joining lets the join settle before the teleport, and the bed is placed
        // from the block centre at z 0.5, so each test needs its own x to keep beds apart.
        Player player = h.join(name);
        h.tick(1);
        h.actions.teleport(name, new Location(world, x + 0.5, 65, 0.5));
        h.actions.place(name, Material.RED_BED, null);
        h.console("insomnia admin setfatigue " + name + " " + fatigueValue);
        // Reading the output drains it, so later chat reads show only what came after the setup.
        h.output(name);
        return player;
    }

    /**
     * Time is set by the time command ("night", "day" or a tick count) before entering the bed;
     * the two ticks let the plugin's bed messages arrive before the caller reads chat.
     */
    static BedEnterResult bed(String name, String time) {
        h.actions.time("set", time, null);
        BedEnterResult result = h.actions.bed(name, null);
        h.tick(2);
        return result;
    }

    static String chat(String name) { return String.join("\n", h.output(name)); }

    /** Runs the command of the last chat link whose label holds the text. */
    static void press(String name, String text, String label) {
        assertTrue(text.contains(label), label + " in " + text);
        // Links appear as "[label](/command)": the search starts at the last occurrence of the
        // label, finds "](/" and skips two characters, so "[Get up](/x y)" yields "/x y". The
        // label must be followed by such a link, or the cut goes wrong.
        int from = text.indexOf("](/", text.lastIndexOf(label)) + 2;
        h.cmd(name, text.substring(from, text.indexOf(')', from)));
    }

    /** Lets the server run (up to the seconds) until the player was sent the text; returns all it was sent. */
    static String await(String name, double seconds, String wanted) {
        // Each poll drains the chat, so the text is collected across polls and the whole
        // collection is searched; all of it is returned even on timeout, letting the caller's
        // assertion show what was sent.
        StringBuilder seen = new StringBuilder();
        PluginParts.waitFor(h, seconds, () -> seen.append(chat(name)).append('\n').indexOf(wanted) >= 0);
        return seen.toString();
    }

    static double fatigueOf(Player p) { return fatigue.fatigue(p.getUniqueId()); }

    @Test
    void aNightInBedRecoversThroughTheStagesAndFullRestWakesAtTheEnd() {
        Player ann = sleeper("Ann", 10, 50);
        h.console("insomnia admin setdebt Ann 40");
        assertEquals(BedEnterResult.OK, bed("Ann", "night"));
        String text = chat("Ann");
        // Quality 0.89 is the exposed, dark case from the quality test: 0.85 × 1.05 = 0.8925,
        // shown with two decimals.
        assertTrue(text.contains("rested in 3 s (quality x0.89)"), text);
        press("Ann", text, "Rest until recovered");
        text = await("Ann", 5, "You wake up well rested");
        assertTrue(text.contains("You sink into a deep sleep") && text.contains("You wake up well rested"), text);
        assertEquals(0, fatigueOf(ann));
        assertEquals(0, fatigue.sleepDebt(ann.getUniqueId()));
        assertFalse(ann.isSleeping(), "full rest wakes the sleeper");
    }

    @Test
    void aDreamNapWhosePlayerWasNotFoundLeavesTheNextNightABedNight() {
        SleepService sleep = PluginParts.of(h, "sleep");
        StandInPlayer lost = new StandInPlayer((StandInWorld) world, "Lou",
                UUID.nameUUIDFromBytes("OfflinePlayer:Lou".getBytes(StandardCharsets.UTF_8)));
        fatigue.load(lost, System.currentTimeMillis());
        assertTrue(sleep.startDream(lost, System.currentTimeMillis(), 1.0));
        // Twenty-one ticks give the dream's runtime tick a chance to run while no online player
        // has that UUID.
        h.tick(21); // the runtime tick cannot look Lou up
        Player lou = sleeper("Lou", 90, 50);
        bed("Lou", "night");
        assertTrue(await("Lou", 5, "You wake up well rested").contains("You wake up well rested"));
        assertEquals(0, fatigueOf(lou));
    }

    @Test
    void sleepQualityMultipliesItsFactorsWithinTheConfiguredBounds() throws Exception {
        Player q = sleeper("Quinn", 100, 60);
        int x = 100, z = 1;
        // Each expectation is a product of factors: exposed 0.85, dark 1.05, bright 0.9, roof 1.1,
        // storm while exposed 0.75, city 1.15, four comfort categories 1.16. The 0.006 tolerance
        // covers chat's two-decimal rounding.
        assertEquals(0.85 * 1.05, quality(), 0.006, "exposed, dark");
        world.getBlockAt(x + 1, 65, z).setType(Material.GLOWSTONE);
        assertEquals(0.85 * 0.9, quality(), 0.006, "bright");
        world.getBlockAt(x + 1, 65, z).setType(Material.AIR);
        // Stone at y 68 over z 0 to 2 roofs the bed; with the roof the storm factor is not
        // applied, giving 1.1 × 1.05 = 1.155.
        for (int dz = 0; dz <= 2; dz++) world.getBlockAt(x, 68, dz).setType(Material.STONE);
        world.setStorm(true);
        assertEquals(1.1 * 1.05, quality(), 0.006, "a roof keeps off the storm");
        for (int dz = 0; dz <= 2; dz++) world.getBlockAt(x, 68, dz).setType(Material.AIR);
        assertEquals(0.85 * 1.05 * 0.75, quality(), 0.006, "storm, exposed");
        q.setGameMode(GameMode.CREATIVE); // vanilla refuses beds near monsters
        Zombie zombie = world.spawn(new Location(world, x + 4.5, 65, 3.5), Zombie.class);
        assertEquals(0.5, quality(), 0.006, "storm and monster, clamped to min");
        zombie.remove();
        q.setGameMode(GameMode.SURVIVAL);
        world.setStorm(false);
        // The region file belongs to another plugin; its box from x 90 to 110 and z −10 to 10
        // contains the bed at x 100, and it is deleted before the comfort checks so the city
        // factor does not carry over.
        File regions = new File(h.server.getPluginManager().getPlugin("brirotor_core").getDataFolder(), "regions.yml");
        Files.writeString(regions.toPath(), "regions:\n  town:\n    world: world\n    kind: city\n"
                + "    min: {x: 90, y: 0, z: -10}\n    max: {x: 110, y: 100, z: 10}\n");
        assertEquals(0.85 * 1.05 * 1.15, quality(), 0.006, "city");
        Files.delete(regions.toPath());
        world.getBlockAt(x - 1, 65, 0).setType(Material.WHITE_WOOL);
        world.getBlockAt(x - 1, 65, 1).setType(Material.FLOWER_POT);
        world.getBlockAt(x - 1, 65, 2).setType(Material.BOOKSHELF);
        world.getBlockAt(x + 1, 65, 0).setType(Material.CHEST);
        assertEquals(0.85 * 1.05 * 1.16, quality(), 0.006, "four comfort categories");
        for (int dz = 0; dz <= 2; dz++) world.getBlockAt(x, 68, dz).setType(Material.STONE);
        // Roof and comfort give 1.1 × 1.05 × 1.16 ≈ 1.34, above the configured max of 1.2, so the
        // clamp is what is checked.
        assertEquals(1.2, quality(), 0.006, "roof and comfort, clamped to max");
    }

    private static double quality() {
        // Each call enters the bed at night, reads the quality line and leaves the bed, so the
        // next call can enter again; the first "quality x" number in the chat is the one parsed.
        assertEquals(BedEnterResult.OK, bed("Quinn", "night"));
        String text = chat("Quinn");
        h.actions.leaveBed("Quinn");
        Matcher m = Pattern.compile("quality x([0-9.]+)").matcher(text);
        assertTrue(m.find(), text);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void wakingEarlySummarisesTheRecovery() {
        Player cat = sleeper("Cat", 20, 50);
        h.console("insomnia admin setdebt Cat 30");
        bed("Cat", "night");
        // After 1.6 s of one-second stages the sleep counts as one or two seconds, as the regex
        // allows; the output is drained first so only the wake-up summary is read.
        h.waitSeconds(1.6);
        h.output("Cat");
        h.actions.leaveBed("Cat");
        String text = chat("Cat");
        Matcher m = Pattern.compile("You slept [12] s\\. Fatigue 50 -> (\\d+), debt 30 -> (\\d+)\\.").matcher(text);
        assertTrue(m.find(), text);
        // Fatigue must fall below 50, while debt may stay at 30.
        assertTrue(Integer.parseInt(m.group(1)) < 50 && Integer.parseInt(m.group(2)) <= 30, text);
        assertFalse(fatigue.isSleeping(cat.getUniqueId()));
    }

    @Test
    void theRestedBonusRaisesXpSavesHungerAndHeals() {
        Player bea = h.join("Bea");
        h.tick(1);
        // The admin sleep command gives Bea the rested bonus without a bed.
        h.console("insomnia admin sleep Bea");
        PlayerExpChangeEvent xp = new PlayerExpChangeEvent(bea, 100);
        h.server.getPluginManager().callEvent(xp);
        // 100 XP becomes 105, a 5% bonus.
        assertEquals(105, xp.getAmount());
        bea.setFoodLevel(20);
        FoodLevelChangeEvent food = new FoodLevelChangeEvent(bea, 10);
        h.server.getPluginManager().callEvent(food);
        // A drop from 20 to 10 should lose only 8 or 9 points while rested.
        assertTrue(food.getFoodLevel() == 11 || food.getFoodLevel() == 12, "lost " + (20 - food.getFoodLevel()));
        h.actions.damage("Bea", 4, null);
        PluginParts.waitFor(h, 6, () -> bea.getHealth() > 16);
        // Four damage leaves 16 health; waiting until it rises above 16 and then expecting exactly
        // 16.5 means one half-point heal within the 6 s.
        assertEquals(16.5, bea.getHealth(), 1e-9);
    }

    @Test
    void restingStillByALitCampfireLowersFatigueToTheFloor() {
        Player dan = sleeper("Dan", 30, 45);
        // The block at z 1 in front of the player is replaced by a campfire.
        h.actions.breakBlock("Dan", new Location(world, 30, 65, 1));
        h.actions.place("Dan", Material.CAMPFIRE, null);
        h.output("Dan");
        // After the one-second settle, 10 fatigue per second takes Dan from 45 to the floor of 30.
        assertTrue(await("Dan", 4, "You rest by the fire.").contains("It lowers your fatigue down to 30."));
        // Moving one block breaks the stillness; standing still again resumes the rest, which
        // stops at the floor.
        h.actions.move("Dan", new Location(world, 31.5, 65, 0.5));
        assertTrue(await("Dan", 2, "You stop resting.").contains("actionbar: You stop resting."));
        assertTrue(await("Dan", 6, "You are as rested").contains("You are as rested as a campfire can make you (30)."));
        assertEquals(30, fatigueOf(dan), 1e-9);
    }

    @Test
    void theSleepDialogRemembersAChoiceAndLetsOneGetUp() {
        Player eve = sleeper("Eve", 40, 20);
        sleeper("Fin", 45, 20);
        bed("Eve", "night");
        bed("Fin", "night");
        // Each press reads fresh chat, so the second link is found in the message sent after the
        // first click.
        press("Eve", chat("Eve"), "Remember my choice");
        press("Eve", chat("Eve"), "Noon (12:00)");
        String text = chat("Eve");
        assertTrue(text.contains("Your choice was saved.") && text.contains("You sleep until 12:00."), text);
        press("Fin", chat("Fin"), "Get up");
        assertFalse(h.actions.player("Fin").isSleeping());
        h.actions.leaveBed("Eve");
        bed("Eve", "night");
        // The saved noon choice is used on the next night without the dialog.
        assertTrue(chat("Eve").contains("You will wake up at 12:00."), "saved choice applied without asking");
        assertTrue(eve.isSleeping());
        h.actions.leaveBed("Eve");
        // The finally block restores the daylight cycle so later tests get a moving clock.
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        try {
            bed("Eve", "night");
            assertTrue(chat("Eve").contains("Time stands still in this world"), "a frozen clock rests until recovered");
        } finally {
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, true);
        }
    }

    @Test
    void theNightRunsFasterAndSleepersWakeAtTheirTimeNotAtDaylight() {
        sleeper("Fay", 50, 20);
        sleeper("Gil", 55, 20);
        // At tick 23000 only 1000 ticks are left until 06:00 (tick 0 of the next day); at x40 that
        // takes about 1.25 s, within the 4 s wait.
        bed("Fay", "23000");
        bed("Gil", "23000");
        for (String name : new String[] {"Fay", "Gil"}) {
            String text = await(name, 4, "You wake up at");
            assertTrue(text.contains("asleep, time runs x40") && text.contains("You wake up at 06:00."), text);
        }
        // Full time of at least 24000 shows the clock ran into the next day, not just back to 0.
        assertTrue(world.getFullTime() >= 24000, "time " + world.getFullTime());
        world.setStorm(true);
        bed("Fay", "23000");
        bed("Gil", "23000");
        assertTrue(await("Gil", 4, "You wake up at").contains("06:00"));
        assertFalse(world.hasStorm(), "a night passed clears the weather");
    }

    @Test
    void theVanillaNightSkipCanBeCancelled() throws Exception {
        // The original config text is kept so the finally block can write it back and reload.
        File file = new File(h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder(), "config.yml");
        String original = Files.readString(file.toPath());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("sleep.acceleration.enabled", false);
        config.set("sleep.cancel_vanilla_night_skip", true);
        config.save(file);
        try {
            h.console("insomnia admin reload");
            sleeper("Hal", 60, 20);
            bed("Hal", "night");
            h.waitSeconds(5.5);
            assertTrue(h.actions.player("Hal").isSleeping());
            // With acceleration off and the vanilla skip cancelled, 5.5 s at normal speed adds
            // about 110 ticks to night (13000), so time stays below 14000.
            assertTrue(world.getTime() > 13000 && world.getTime() < 14000, "time " + world.getTime());
        } finally {
            Files.writeString(file.toPath(), original);
            h.console("insomnia admin reload");
        }
    }

    @Test
    void aTiredPlayerNapsInABedByDay() {
        Player ivy = sleeper("Ivy", 70, 50);
        sleeper("Jon", 75, 20);
        // Ivy at fatigue 50 may nap by day, while Jon at fatigue 20 is refused.
        assertEquals(BedEnterResult.OK, bed("Ivy", "day"));
        String text = chat("Ivy");
        assertTrue(text.contains("You doze off for a nap.") && text.contains("Do you want to nap?"), text);
        assertEquals(BedEnterResult.NOT_POSSIBLE_NOW, bed("Jon", "day"), "too little fatigue for a nap");
        h.waitSeconds(1.2);
        assertTrue(ivy.isSleeping(), "the daylight wake-up does not end a nap");
        assertTrue(fatigueOf(ivy) < 50);
        // Sneaking ends the nap within the two ticks that follow.
        h.actions.sneak("Ivy", true);
        h.tick(2);
        assertFalse(ivy.isSleeping());
    }

    @Test
    void personalSettingsChangeHowTheNightGoes() {
        sleeper("Kim", 80, 20);
        h.cmd("Kim", "core settings brirotorinsomnia:sleep");
        // Choosing the saved choice and switching off the wake-up bar (✔ to ✘) make the night skip
        // the "How long" question and the "time runs" bar.
        h.actions.click("Kim", ServerHarness.button(h.output("Kim"), "Use my saved choice"));
        h.actions.click("Kim", ServerHarness.button(h.output("Kim"), "✔ Wake-up bar"));
        assertTrue(chat("Kim").contains("✘ Wake-up bar"));
        bed("Kim", "night");
        h.waitSeconds(1.2);
        String text = chat("Kim");
        assertTrue(text.contains("You will wake up at 06:00.") && !text.contains("How long"), text);
        assertFalse(text.contains("time runs"), "no wake-up bar");
    }
}
