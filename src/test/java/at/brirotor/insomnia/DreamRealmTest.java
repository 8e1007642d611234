/*
 * Plays the Dream Realm end to end on one server booted with one-mob waves, a fixed weekly
 * modifiers setting and at most one companion. ready() gives each player its own spot with a bed
 * and fatigue 60 and can take it into the dream. The dungeon helpers crystalVault, cloudRuins and
 * clearKeep then move to and click the fixed layout coordinates, and mobsOf finds the wave mobs
 * tagged with their owner's UUID. Output is read through text() and said(), and each read takes
 * the pending messages, so a check sees only what came since the last read. Rewards collect in a
 * dream pouch that tests claim after waking, either with /dreamloot or from the menu.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.world.StandInPlayer;

/**
 * The Dream Realm (jobs G1-G13) on one server. Dungeon coordinates are those of the default seed's layout:
 * cloud ruins waypoints z -33..-51 with the reward marker at (60,114,-53), crystal markers at y 89, x -21/-18/-14/-11,
 * nightmare keep encounter at (166,85,-176). Waves are cut to one mob (plus two from the weekly HORDE modifier).
 */
class DreamRealmTest {
    static ServerHarness h;
    /**
     * Counts the players set up by ready(); each one stands at x = 20 × spot, which keeps the beds
     * and regions of different tests apart.
     */
    static int spot;

    @BeforeAll
    static void boot() throws Exception {
        // The overrides shorten the keep waves, set the weekly modifiers and cap companions at
        // one, so the expected mob and party counts stay small.
        h = ServerHarness.boot("dream.nightmare.wave_mobs=[1, 1]", "dream.weekly.modifiers=5", "dream.companions.max=1");
    }

    @AfterAll
    static void close() throws Exception { h.close(); }

    /** Joins the player on a spot of its own with a bed and fatigue 60; enters the dream when asked. */
    static StandInPlayer ready(String name, boolean enter) {
        StandInPlayer p = h.join(name);
        World main = p.getWorld();
        // The pre-increment puts the first player at x 20.5, and the .5 offsets place it in the
        // middle of the block, next to the bed placed below.
        h.actions.teleport(name, new Location(main, 20 * ++spot + 0.5, 65, 0.5));
        h.actions.place(name, Material.RED_BED, null);
        // Fatigue 60 is enough to enter, whereas Lena at 10 is refused as not tired enough.
        h.console("insomnia admin setfatigue " + name + " 60");
        h.tick(2);
        if (enter) {
            h.cmd(name, "dream");
            h.tick(2);
            assertTrue(said(name, "You are dreaming"), () -> name + " did not enter");
        }
        // Draining the output here leaves later checks with only the messages that come after
        // setup.
        h.output(name);
        return p;
    }

    static String text(String name) { return String.join("\n", h.output(name)); }

    static boolean said(String name, String part) { return text(name).contains(part); }

    static void at(String name, int x, int y, int z) {
        StandInPlayer p = h.actions.player(name);
        // Uses move rather than teleport; the waypoints and the keep encounter are reached through
        // these moves.
        h.actions.move(name, new Location(p.getWorld(), x + 0.5, y, z + 0.5));
    }

    static void click(String name, int x, int y, int z) {
        h.actions.rightClick(name, new Location(h.actions.player(name).getWorld(), x, y, z));
    }

    static void crystalVault(String name, int... order) {
        // Stands beside the crystals at y 89, z -72 and clicks them by x in the given order; -21,
        // -18, -14, -11 completes the vault.
        h.actions.teleport(name, new Location(h.actions.player(name).getWorld(), -23.5, 90, -71.5));
        for (int x : order) click(name, x, 89, -72);
    }

    static void cloudRuins(String name) {
        at(name, 60, 115, -28);
        // Starts at the ruins' entry point, walks the four waypoints from z -33 to -51, then
        // clicks the reward marker.
        for (int[] w : new int[][] {{61, -33}, {60, -39}, {59, -45}, {58, -51}}) at(name, w[0], 115, w[1]);
        click(name, 60, 114, -53);
    }

    static int count(StandInPlayer p, Material material) {
        int n = 0;
        // Sums the stack sizes of all matching stacks, skipping the empty slots, which come back
        // as null.
        for (var item : p.getInventory().getContents()) if (item != null && item.getType() == material) n += item.getAmount();
        return n;
    }

    static List<Mob> mobsOf(StandInPlayer owner) {
        Plugin plugin = h.server.getPluginManager().getPlugin("BrirotorInsomnia");
        NamespacedKey key = new NamespacedKey(plugin, "dream_owner");
        List<Mob> mobs = new ArrayList<>();
        // A mob belongs to the owner when its dream_owner tag equals the owner's UUID string, and
        // isValid drops mobs that are dead or removed.
        for (Entity e : owner.getWorld().getEntities())
            if (e instanceof Mob mob && e.isValid() && owner.getUniqueId().toString()
                    .equals(e.getPersistentDataContainer().get(key, PersistentDataType.STRING))) mobs.add(mob);
        return mobs;
    }

    /** Walks into the keep and kills every wave; returns what the player was told. */
    static String clearKeep(String name) {
        StandInPlayer p = h.actions.player(name);
        // Teleports short of the encounter point and then moves onto it, which starts the waves.
        h.actions.teleport(name, new Location(p.getWorld(), 152.5, 85, -175.5));
        at(name, 164, 85, -176);
        StringBuilder told = new StringBuilder();
        // Runs at most eight rounds and stops early once the collected output contains "Nightmare
        // Keep ("; each round hits every owned mob for 1000 and waits 25 ticks for the next wave.
        for (int round = 0; round < 8 && !told.toString().contains("Nightmare Keep ("); round++) {
            for (Mob mob : mobsOf(p)) h.actions.attack(name, mob.getUniqueId().toString(), 1000.0);
            h.tick(25);
            // Output is appended every round because each read takes it away.
            told.append(text(name)).append('\n');
        }
        return told.toString();
    }

    @Test
    void worldIsGeneratedWithMarkersAndReloadTogglesTheRealm() throws Exception {
        assertTrue(h.log().stream().anyMatch(l -> l.contains("Dream Realm enabled")), () -> "log: " + h.log());
        // The dream world is found by name, and the crystal, reward and spawn markers are checked
        // at the fixed layout coordinates.
        World dream = h.server.getWorlds().stream().filter(w -> w.getName().toLowerCase().contains("dream")).findFirst().orElseThrow();
        assertEquals(Material.AMETHYST_BLOCK, dream.getBlockAt(-21, 89, -72).getType());
        assertEquals(Material.BUDDING_AMETHYST, dream.getBlockAt(-11, 89, -72).getType());
        assertEquals(Material.GOLD_BLOCK, dream.getBlockAt(60, 114, -53).getType());
        assertNotEquals(Material.AIR, dream.getBlockAt(0, 115, 0).getType());

        ready("Olga", false);
        Path config = h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder().toPath().resolve("config.yml");
        String original = Files.readString(config);
        // Turning off dream.enabled and reloading removes /dream, so the server reports an unknown
        // command; writing the original file back and reloading brings it back.
        Files.writeString(config, original.replaceFirst("dream:\n  enabled: true", "dream:\n  enabled: false"));
        h.console("insomnia admin reload");
        h.cmd("Olga", "dream");
        assertTrue(said("Olga", "Unknown command"));
        Files.writeString(config, original);
        h.console("insomnia admin reload");
        h.tick(2);
        h.cmd("Olga", "dream");
        h.tick(2);
        String told = text("Olga");
        assertTrue(told.contains("You are dreaming"), told + h.consoleOutput() + h.log());
        h.cmd("Olga", "wake");
        h.tick(2);
    }

    @Test
    void entersPlaysAsVisitorAndWakesBack() {
        StandInPlayer p = ready("Alice", false);
        World home = p.getWorld();
        Location origin = p.getLocation();
        // Three bread are held before entering so the check after waking can show the survival
        // inventory comes back.
        h.actions.hold("Alice", Material.BREAD, 3);
        h.cmd("Alice", "dream");
        h.tick(2);
        String told = text("Alice");
        assertTrue(told.contains("You are dreaming"), told);
        assertNotEquals(home, p.getWorld());
        assertEquals(GameMode.ADVENTURE, p.getGameMode());
        // Inside, the player is in adventure mode with a dream kit whose first slot is an iron
        // sword.
        assertEquals(Material.IRON_SWORD, p.getInventory().getItem(0).getType());
        // A second /dream while dreaming shows dungeon directions instead of entering again.
        h.cmd("Alice", "dream");
        assertTrue(said("Alice", "Crystal Vault: -24, 90, -72"));
        // Stone at the saved origin makes it unsafe, so waking must place the player on a passable
        // block within 4 blocks of it.
        origin.getBlock().setType(Material.STONE);
        h.cmd("Alice", "wake");
        h.tick(2);
        assertEquals(home, p.getWorld());
        assertTrue(p.getLocation().distance(origin) < 4 && p.getLocation().getBlock().isPassable(),
                () -> "an unsafe origin returns beside the bed, not to " + p.getLocation());
        assertEquals(GameMode.SURVIVAL, p.getGameMode());
        assertEquals(3, count(p, Material.BREAD));
        // Waking a player who is not dreaming is refused.
        h.cmd("Alice", "wake");
        assertTrue(said("Alice", "You are not dreaming"));
    }

    @Test
    void entryRefusals() throws Exception {
        // Each refusal gets its own player and spot: low fatigue, creative mode, a nether world, a
        // removed insomnia.dream permission, a core region that forbids the dream, and no bed
        // nearby.
        StandInPlayer low = ready("Lena", false);
        h.console("insomnia admin setfatigue Lena 10");
        h.cmd("Lena", "dream");
        assertTrue(said("Lena", "not tired enough"));

        StandInPlayer c = ready("Cleo", false);
        c.setGameMode(GameMode.CREATIVE);
        h.cmd("Cleo", "dream");
        assertTrue(said("Cleo", "only dream in survival"));
        c.setGameMode(GameMode.SURVIVAL);

        StandInPlayer n = ready("Nero", false);
        World nether = h.server.createWorld(new WorldCreator("nether").environment(World.Environment.NETHER));
        h.actions.teleport("Nero", new Location(nether, 0.5, 65, 0.5));
        h.cmd("Nero", "dream");
        assertTrue(said("Nero", "You cannot dream here"));

        StandInPlayer q = ready("Quinn", false);
        q.setPermission("insomnia.dream", false);
        h.cmd("Quinn", "dream");
        assertTrue(said("Quinn", "do not have permission"));
        q.setPermission("insomnia.dream", null);

        StandInPlayer r = ready("Rex", false);
        Path regions = h.server.getPluginManager().getPlugin("brirotor_core").getDataFolder().toPath().resolve("regions.yml");
        int x = r.getLocation().getBlockX();
        // The region spans x ±5 and z -5..5 around Rex and sets dream-world to false; the file is
        // deleted right after the command so no other player is affected.
        Files.writeString(regions, "regions:\n  calm:\n    world: " + r.getWorld().getName() + "\n    min: {x: " + (x - 5)
                + ", y: 0, z: -5}\n    max: {x: " + (x + 5) + ", y: 200, z: 5}\n    flags: {dream-world: false}\n");
        h.cmd("Rex", "dream");
        Files.delete(regions);
        assertTrue(said("Rex", "not allowed here"));

        // Two spots past Rex puts Lena 40 blocks beyond the last bed, so once her fatigue is high
        // enough the only refusal left is the missing bed.
        h.actions.teleport("Lena", new Location(low.getWorld(), 20 * spot + 40.5, 65, 0.5));
        h.console("insomnia admin setfatigue Lena 60");
        h.cmd("Lena", "dream");
        assertTrue(said("Lena", "You need a bed to dream"));

        ready("Ivo", true);
        World dream = h.actions.player("Ivo").getWorld();
        h.cmd("Ivo", "dream");
        assertTrue(said("Ivo", "Cloud Ruins: 60, 115, -28"), "inside, /dream shows directions");
        assertEquals(dream, h.actions.player("Ivo").getWorld());
        h.cmd("Ivo", "wake");
        h.tick(2);
        // Asking again right after waking hits the wait before re-entry, and Ivo stays outside the
        // dream world.
        h.cmd("Ivo", "dream");
        h.tick(2);
        assertTrue(said("Ivo", "You need to wait before you can dream again"));
        assertNotEquals(dream, h.actions.player("Ivo").getWorld());
    }

    @Test
    void dungeonsPayOnceIntoThePouchAndClaimDelivers() {
        ready("Dora", true);
        // After -21, clicking -14 is wrong and restarts the order; -18 as the first click is wrong
        // again, so there are two restarts and never Crystal 2/4.
        crystalVault("Dora", -21, -14, -18);
        String reset = text("Dora");
        assertEquals(2, reset.split("Wrong crystal. The order starts again.", -1).length - 1, reset);
        assertFalse(reset.contains("Crystal 2/4"), "a wrong crystal starts the order again");
        // The right order finishes the vault, and the extra -11 clicks must not pay out a second
        // time.
        crystalVault("Dora", -21, -18, -14, -11, -11, -11);
        String told = text("Dora");
        assertTrue(told.contains("Crystal 3/4"), told);
        assertEquals(1, told.split("Reward from Crystal Vault", -1).length - 1, told);

        at("Dora", 60, 115, -28);
        // Clicking the reward marker before walking the waypoints is refused.
        click("Dora", 60, 114, -53);
        assertTrue(said("Dora", "Reach all the waypoints first"));
        cloudRuins("Dora");
        click("Dora", 60, 114, -53);
        told = text("Dora");
        assertTrue(told.contains("Waypoint 4/4") && told.contains("All waypoints reached"), told);
        assertEquals(1, told.split("Reward from Cloud Ruins", -1).length - 1, told);
        // Rewards wait in the pouch, and claiming them while dreaming is refused.
        h.cmd("Dora", "dreamloot");
        assertTrue(said("Dora", "Your dream pouch is busy"), "nothing is delivered into the dream inventory");

        h.cmd("Dora", "wake");
        h.tick(2);
        // After waking, both rewards move to the inventory as two echo shards and two amethyst
        // blocks, and a further claim finds the pouch empty.
        h.cmd("Dora", "dreamloot");
        assertTrue(said("Dora", "2 rewards were moved to your inventory; 0 still wait"));
        StandInPlayer p = h.actions.player("Dora");
        assertEquals(2, count(p, Material.ECHO_SHARD));
        assertEquals(2, count(p, Material.AMETHYST_BLOCK));
        h.cmd("Dora", "dreamloot");
        assertTrue(said("Dora", "Your dream pouch is empty"));
    }

    @Test
    void nightmareKeepWeeklyModifiersAndLeaderboard() throws Exception {
        StandInPlayer kai = ready("Kai", true);
        StandInPlayer eve = ready("Eve", true);
        // Eve waits at x 160.5, short of the point Kai moves onto, so only Kai starts the
        // encounter.
        h.actions.teleport("Eve", new Location(eve.getWorld(), 160.5, 85, -175.5));
        h.actions.teleport("Kai", new Location(kai.getWorld(), 152.5, 85, -175.5));
        at("Kai", 164, 85, -176);
        String told = text("Kai");
        assertTrue(told.contains("Weekly nightmare. Modifiers:") && told.contains("Wave 1/2 begins"), told);
        List<Mob> mobs = mobsOf(kai);
        assertEquals(3, mobs.size(), "one mob plus two for HORDE");
        Mob mob = mobs.getFirst();
        // Under the weekly modifiers, wave mobs carry resistance and speed and the player gets
        // darkness.
        assertTrue(mob.hasPotionEffect(PotionEffectType.RESISTANCE) && mob.hasPotionEffect(PotionEffectType.SPEED));
        assertTrue(kai.hasPotionEffect(PotionEffectType.DARKNESS));
        assertTrue(kai.canSee(mob) && !eve.canSee(mob), "wave mobs are visible to their group only");
        double health = mob.getHealth();
        // Eve is outside Kai's group, so her 5-point hit leaves the mob's health unchanged, and
        // Kai's hit on Eve is cancelled as well.
        h.actions.attack("Eve", mob.getUniqueId().toString(), 5.0);
        assertEquals(health, mob.getHealth(), "outsiders cannot hurt another group's mobs");
        double eveHealth = eve.getHealth();
        h.actions.attack("Kai", "Eve", 5.0);
        assertEquals(eveHealth, eve.getHealth(), "no PvP in the dream");
        // A zombie spawned outside a wave is removed at once.
        Zombie stray = eve.getWorld().spawn(new Location(eve.getWorld(), 150.5, 85, -175.5), Zombie.class);
        assertFalse(stray.isValid(), "only waves may spawn");

        // Kai clears first and is alone on the board; Eve's rank depends on the two times, so
        // either rank passes.
        told = clearKeep("Kai");
        assertTrue(told.contains("Wave 2/2 begins") && told.contains("New best time:")
                && told.contains("(rank 1 of 1)") && told.contains("Reward from Nightmare Keep"), told);
        told = clearKeep("Eve");
        assertTrue(told.contains("(rank 2 of 2)") || told.contains("(rank 1 of 2)"), told);
        // The weekly board lists both players and Eve's best time, and the saved file holds both
        // UUIDs.
        h.cmd("Eve", "dream weekly");
        told = text("Eve");
        assertTrue(told.contains("1. ") && told.contains("2. ") && told.contains("Your best time:"), told);
        Path file = h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder().toPath()
                .resolve("data/weekly-nightmare.yml");
        String saved = Files.readString(file);
        assertTrue(saved.contains(kai.getUniqueId().toString()) && saved.contains(eve.getUniqueId().toString()), saved);
        h.cmd("Kai", "wake");
        h.cmd("Eve", "wake");
        h.tick(2);
        h.cmd("Kai", "dreamloot");
        assertTrue(said("Kai", "2 rewards were moved"), "keep and first weekly clear");
    }

    @Test
    void companionsInviteJoinLimitsAndPrefs() {
        ready("Hana", true);
        ready("Ben", true);
        ready("Cid", true);
        StandInPlayer mute = ready("Moe", false);
        // Moe opens the sleep settings page, and the row about invitations is found and its [n]
        // button index parsed and clicked, after which Hana's invite to Moe is refused.
        h.cmd("Moe", "core settings brirotorinsomnia:sleep");
        String screen = text("Moe");
        String row = screen.lines().filter(l -> l.contains("invitations") || l.contains("nvite")).findFirst().orElse("");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(\\d+)\\]").matcher(row);
        assertTrue(m.find(), screen);
        h.actions.click("Moe", Integer.parseInt(m.group(1)));
        h.output("Moe");
        h.cmd("Moe", "dream");
        h.tick(2);
        assertTrue(said("Moe", "You are dreaming"));

        h.cmd("Hana", "dream invite Moe");
        assertTrue(said("Hana", "does not accept dream invitations"));
        // Only dreaming players can be invited, and joining needs an invitation.
        h.cmd("Hana", "dream invite Nobody");
        assertTrue(said("Hana", "Nobody is not dreaming"));
        h.cmd("Ben", "dream join");
        assertTrue(said("Ben", "There is no invitation for you"));
        h.cmd("Hana", "dream invite Ben");
        assertTrue(said("Ben", "invites you into a dream"));
        // Both Ben and Cid are invited, but with at most one companion only Ben gets in.
        h.cmd("Hana", "dream invite Cid");
        h.cmd("Ben", "dream join Hana");
        assertTrue(said("Hana", "Ben joined your dream"));
        h.cmd("Cid", "dream join Hana");
        assertTrue(said("Cid", "Your dream is full (at most 1 companions)"));
        // Leave ends Ben's shared dream; for Cid, who still holds an invitation, it declines it,
        // and a second leave finds none.
        h.cmd("Ben", "dream leave");
        assertTrue(said("Hana", "The shared dream with Ben has ended"));
        h.cmd("Cid", "dream leave");
        assertTrue(said("Cid", "Invitation declined"));
        h.cmd("Cid", "dream leave");
        assertTrue(said("Cid", "There is no invitation to decline"));
        for (String n : List.of("Hana", "Ben", "Cid", "Moe")) h.cmd(n, "wake");
        h.tick(2);
        // After everyone wakes, Moe and Hana are back in the same world.
        assertTrue(mute.getWorld().getName().equals(h.actions.player("Hana").getWorld().getName()));
    }

    @Test
    void questLineToItsEndingRewardedOnce() {
        ready("Quest", true);
        // The quest begins with the Crystal Vault as its goal, and the restore choice belongs to a
        // later chapter, so it is refused now.
        h.cmd("Quest", "dream quest start");
        assertTrue(said("Quest", "Goal: Crystal Vault"));
        h.cmd("Quest", "dream quest restore");
        assertTrue(said("Quest", "Not possible now"));
        crystalVault("Quest", -21, -18, -14, -11);
        assertTrue(said("Quest", "Chapter 2: Choose mercy or courage"));
        // Each branch choice has to be confirmed; choose() answers the prompt with button 1.
        choose("Quest", "mercy");
        assertTrue(said("Quest", "Goal: Cloud Ruins"));
        cloudRuins("Quest");
        assertTrue(said("Quest", "Chapter 4: Restore the dream or master it"));
        choose("Quest", "restore");
        assertTrue(said("Quest", "Goal: Nightmare Keep"));
        // Mercy followed by restore ends the quest line as Guardian of dreams once the keep is
        // cleared.
        String told = clearKeep("Quest");
        assertTrue(told.contains("You became the Guardian of dreams"), told);
        h.cmd("Quest", "wake");
        h.tick(2);
        h.cmd("Quest", "dreamloot");
        // The second claim checks that the ending reward is not paid again.
        h.cmd("Quest", "dreamloot");
        StandInPlayer p = h.actions.player("Quest");
        assertEquals(2, count(p, Material.GOLD_BLOCK), "the ending reward is credited once");
    }

    /**
     * Sends the branch command, checks the confirmation question and confirms with the first
     * button.
     */
    static void choose(String name, String branch) {
        h.cmd(name, "dream quest " + branch);
        assertTrue(said(name, "Do you really choose " + branch));
        h.actions.click(name, 1);
    }

    @Test
    void dreamMenuClaimsThePouch() {
        ready("Mia", true);
        crystalVault("Mia", -21, -18, -14, -11);
        // Dropped to y 55 below the vault, Mia falls out of the dream within 21 ticks and wakes
        // with the vault reward waiting.
        h.actions.teleport("Mia", new Location(h.actions.player("Mia").getWorld(), -23.5, 55, -71.5));
        h.tick(21);
        String woke = text("Mia");
        assertTrue(woke.contains("You fall out of the dream") && woke.contains("You are awake. 1 rewards wait"), woke);
        h.cmd("Mia", "insomnia");
        // Button 3 of the menu opens the dream tab, and the Dream pouch button's index is read
        // from its [n] prefix.
        h.actions.click("Mia", 3);
        String tab = text("Mia");
        assertTrue(tab.contains("Dream pouch") && tab.contains("Weekly nightmare") && tab.contains("Companions"), tab);
        int pouch = Integer.parseInt(tab.lines().filter(l -> l.contains("Dream pouch")).findFirst().orElseThrow()
                .replaceAll(".*\\[(\\d+)\\] Dream pouch.*", "$1"));
        h.actions.click("Mia", pouch);
        assertTrue(said("Mia", "1 rewards waiting"));
        // Button 1 on the pouch screen delivers the waiting reward, leaving two echo shards in the
        // inventory.
        h.actions.click("Mia", 1);
        String after = text("Mia");
        assertTrue(after.contains("Your dream rewards were delivered") && after.contains("0 rewards waiting"), after);
        assertEquals(2, count(h.actions.player("Mia"), Material.ECHO_SHARD));
    }

}
