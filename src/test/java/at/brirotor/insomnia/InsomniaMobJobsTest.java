/*
 * Boots one shared server with insomnia mobs forced on (spawn chance 1.0, a check every second, at
 * most 2 per player and 3 overall, 3 echo shards per window) and the other random features
 * switched off, so that only mob spawning acts on players. The tests drive the plugin through
 * console commands and hand-fired pickup events. They then read the world back to check which mobs
 * exist, whom they target, who can see them and what they drop. Each test joins its own players
 * and quits them at the end, because the harness is shared across all three tests.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** F6 insomnia mobs, F7 their loot, and the spawn refusals. */
class InsomniaMobJobsTest {
    /**
     * Shared by every test: created once in boot and closed in stop.
     */
    static ServerHarness h;

    @BeforeAll
    static void boot() throws Exception {
        // These caps are what the tests count against: 2 per player in the first test's wait, and
        // 3 overall in the refusal test.
        h = ServerHarness.boot("insomnia_mobs.base_spawn_chance=1.0", "insomnia_mobs.check_interval_seconds=1",
                "insomnia_mobs.max_per_player=2", "insomnia_mobs.max_global=3", "insomnia_mobs.shards_per_window=3",
                "insomnia_mobs.shard_diminishing_after=10", "hallucinations.enabled=false", "microsleep.enabled=false",
                "rewards.second_wind.enabled=false");
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    /**
     * Picks out this plugin's mobs near the player by their being hidden by default and still
     * valid, so a count taken after a kill or a quit includes only live mobs.
     */
    static List<Mob> nightmares(Player player) {
        return PluginParts.around(player, Mob.class).stream().filter(m -> !m.isVisibleByDefault() && m.isValid()).toList();
    }

    /**
     * True only if the console shows the success line, so any kind of refusal reads as false.
     */
    static boolean spawn(String player, String tier) {
        h.console("insomnia admin spawnmob " + player + " " + tier);
        return h.consoleOutput().contains("An insomnia mob was spawned.");
    }

    @Test
    void nightmareMobsHuntTheExhaustedPlayerOnly() {
        Player alice = h.join("Alice");
        Player bob = h.join("Bob");
        h.console("insomnia admin setfatigue Alice 90");
        // At fatigue 90 with a spawn chance of 1.0, each one-second check spawns until the
        // per-player cap of 2 is reached; the 4 second wait allows about four checks.
        assertTrue(PluginParts.waitFor(h, 4, () -> nightmares(alice).size() == 2), "two, the cap per player");
        // One more check interval passes to show that the cap holds and no third mob appears.
        h.waitSeconds(1.2);
        assertEquals(2, nightmares(alice).size());
        // Carol joins after the mobs exist, so the visibility check also covers a player who
        // arrives later.
        Player carol = h.join("Carol");
        for (Mob mob : nightmares(alice)) {
            assertTrue(List.of("VINDICATOR", "WITHER_SKELETON").contains(mob.getType().name()), "tier 2 at 90");
            assertEquals(alice, mob.getTarget());
            double distance = mob.getLocation().distance(alice.getLocation());
            assertTrue(distance >= 7.5 && distance <= 19, "distance " + distance);
            assertTrue(alice.canSee(mob) && !bob.canSee(mob) && !carol.canSee(mob));
            // A plain mob of the same type at the same spot gives the base max health; the
            // nightmare must have 1.25 times it, so a base of 20 would give 25.
            LivingEntity plain = alice.getWorld().spawn(mob.getLocation(), mob.getType().getEntityClass()
                    .asSubclass(LivingEntity.class));
            assertEquals(plain.getMaxHealth() * 1.25, mob.getMaxHealth(), 1e-6);
            plain.remove();
            // attack returns whether the hit landed; a hit from anyone but the target is refused.
            assertFalse(h.actions.attack("Bob", mob.getUniqueId().toString(), 1.0), "only the owner may hit it");
            assertTrue(h.actions.attack("Alice", mob.getUniqueId().toString(), 1.0));
        }
        List<Mob> hunting = nightmares(alice);
        // The list is kept before the quit because nightmares(alice) filters out invalid mobs and
        // so could not show that they were removed.
        h.actions.quit("Alice");
        assertTrue(hunting.stream().noneMatch(Mob::isValid), "gone with their owner");
        h.actions.quit("Bob");
        h.actions.quit("Carol");
    }

    @Test
    void nightmareMobsDropOwnedLootWithCappedEchoShards() throws Exception {
        // Replaces mobs.yml with a single tier 2 that always drops exactly 2 echo shards and 1
        // cocoa bean, so the shard cap is the only thing that changes the count from kill to kill.
        File mobs = new File(h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder(), "mobs.yml");
        Files.writeString(mobs.toPath(), """
                tiers:
                  '2':
                    min_fatigue: 85
                    entities: [VINDICATOR]
                    drops:
                      shard: {material: ECHO_SHARD, chance: 1.0, min: 2, max: 2}
                      cocoa: {material: COCOA_BEANS, chance: 1.0, min: 1, max: 1}
                """);
        h.console("insomnia admin reload");
        Player dan = h.join("Dan");
        Player bob = h.join("Bob");
        // Shards dropped by each of the three kills, compared with the cap at the end.
        int[] shards = new int[3];
        for (int kill = 0; kill < 3; kill++) {
            assertTrue(spawn("Dan", "2"));
            // get(0) relies on the previous kill having removed the earlier mob, so the new one is
            // the only nightmare around Dan.
            Mob mob = nightmares(dan).get(0);
            h.actions.kill(mob.getUniqueId().toString());
            List<Item> drops = PluginParts.around(dan, Item.class).stream().filter(Item::isValid).toList();
            assertTrue(drops.stream().anyMatch(i -> i.getItemStack().getType() == Material.COCOA_BEANS), "drops " + drops);
            shards[kill] = drops.stream().filter(i -> i.getItemStack().getType() == Material.ECHO_SHARD)
                    .mapToInt(i -> i.getItemStack().getAmount()).sum();
            // Any drop will do for the ownership check, and the list cannot be empty once the
            // cocoa assertion has passed.
            Item drop = drops.get(0);
            EntityPickupItemEvent byBob = new EntityPickupItemEvent(bob, drop, 0);
            h.server.getPluginManager().callEvent(byBob);
            EntityPickupItemEvent byDan = new EntityPickupItemEvent(dan, drop, 0);
            h.server.getPluginManager().callEvent(byDan);
            // An inventory pickup is refused as well, so owned loot cannot be collected by anyone
            // but the owner.
            InventoryPickupItemEvent hopper = new InventoryPickupItemEvent(bob.getInventory(), drop);
            h.server.getPluginManager().callEvent(hopper);
            assertTrue(byBob.isCancelled() && !byDan.isCancelled() && hopper.isCancelled());
            // Removing this kill's items keeps the next kill's search limited to fresh drops.
            drops.forEach(Item::remove);
        }
        // At 2 shards per kill and 3 per window: the first kill gives 2 (total 2), the second only
        // 1 (total 3), and the third 0.
        assertEquals(List.of(2, 1, 0), List.of(shards[0], shards[1], shards[2]), "3 shards per window");
        h.actions.quit("Dan");
        h.actions.quit("Bob");
    }

    @Test
    void spawnsAreRefusedOverTheCapsInProtectedOrFlaggedAreasAndForUnknownTiers() throws Exception {
        for (String name : List.of("Eve", "Finn", "Gil")) h.join(name);
        // Eve's two spawns fill her per-player cap of 2.
        assertTrue(spawn("Eve", "1") && spawn("Eve", "1"));
        assertFalse(spawn("Eve", "1"), "2 per player");
        // Finn's single spawn brings the total to the global cap of 3, so his second spawn is
        // refused even though he is under his own cap.
        assertTrue(spawn("Finn", "1"));
        assertFalse(spawn("Finn", "1"), "3 in all");
        // The quits take Eve's and Finn's mobs with them, which frees the global cap for the
        // region checks below.
        h.actions.quit("Eve");
        h.actions.quit("Finn");
        assertFalse(spawn("Gil", "7"), "unknown tier");
        File regions = new File(h.server.getPluginManager().getPlugin("brirotor_core").getDataFolder(), "regions.yml");
        String town = "regions:\n  town: {world: world, min: {x: -200, y: 0, z: -200}, max: {x: 200, y: 300, z: 200}, priority: %d}\n";
        // At priority 600 the town counts as protected and the spawn is refused; at 599 it is
        // allowed, so the threshold lies between these two values.
        Files.writeString(regions.toPath(), town.formatted(600));
        assertFalse(spawn("Gil", "1"), "protected region");
        Files.writeString(regions.toPath(), town.formatted(599) + "  # lower\n");
        assertTrue(spawn("Gil", "1"));
        // At priority 10 the region is not protected, but its insomnia-mobs flag set to false
        // still refuses the spawn.
        Files.writeString(regions.toPath(), town.formatted(10).replace("priority: 10", "priority: 10, flags: {insomnia-mobs: false}"));
        assertFalse(spawn("Gil", "1"), "insomnia-mobs flag");
        // Removing the file keeps the town region from affecting the other tests that share this
        // server.
        Files.delete(regions.toPath());
        h.actions.quit("Gil");
    }
}
