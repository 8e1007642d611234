/*
 * Each test boots its own server in try-with-resources, so its config changes and restarts stay
 * separate from the others. The first test checks the enable log and the removal of tagged mobs
 * the plugin does not track, at chunk load and at enable. It also checks that disable saves
 * fatigue and unregisters InsomniaApi. The second test boots on an old-style config and checks the
 * migrated file, its backup and the log notes. The third feeds bad files to reload and checks that
 * each is refused while the running values stay in place.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import at.brirotor.insomnia.api.InsomniaApi;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Jobs A1-A4, A8 and A10: start, clean shutdown, config migration and reload, leftover entities. */
class LifecycleTest {
    /**
     * True if any harness log line contains text as a substring.
     */
    private static boolean logged(ServerHarness h, String text) { return h.log().stream().anyMatch(l -> l.contains(text)); }

    /**
     * Reads the insomnia_mob tag through the core API; orElseThrow fails the test if the core API
     * is not registered.
     */
    private static String nbt(Entity entity) { return ((API) CoreApi.api().orElseThrow()).nbt().getNBT(entity, "insomnia_mob"); }

    /**
     * Makes a zombie carrying the same tag as a real insomnia mob but unknown to the plugin: the
     * case that the cleanup must remove.
     */
    private static Entity orphan(World world) {
        Entity zombie = world.spawn(world.getSpawnLocation(), Zombie.class);
        ((API) CoreApi.api().orElseThrow()).nbt().setNBT(zombie, "insomnia_mob", "true");
        return zombie;
    }

    @Test
    void startsShutsDownCleanlyAndRemovesLeftoverMobs() throws Exception {
        try (ServerHarness h = ServerHarness.boot()) {
            // The log is rendered only when the assertion fails.
            assertTrue(logged(h, "Enabled; city=true, bloodMoon=false") && logged(h, "Tutorial registered"), h.log()::toString);
            Plugin plugin = h.server.getPluginManager().getPlugin("BrirotorInsomnia");
            h.join("Alice");
            h.join("Bob");
            h.tick(1);
            h.console("insomnia admin setfatigue Alice 55");
            h.console("insomnia admin setfatigue Bob 75");
            h.console("insomnia admin spawnmob Alice 1");
            World world = h.server.getWorlds().get(0);
            // The mob spawned for Alice is the one entity whose tag reads "true".
            Entity tracked = world.getEntities().stream().filter(e -> "true".equals(nbt(e))).findFirst().orElseThrow();
            // A10: a chunk load removes an untracked tagged mob and keeps the tracked one.
            Entity stray = orphan(world);
            // Both entities carry the tag, so the plugin must tell them apart by whether it tracks
            // them.
            h.server.getPluginManager().callEvent(new EntitiesLoadEvent(world.getChunkAt(0, 0), List.of(stray, tracked)));
            assertFalse(stray.isValid());
            assertTrue(tracked.isValid());

            // A2: disabling saves every player, removes the mob and unregisters the API.
            h.server.getPluginManager().disablePlugin(plugin);
            assertTrue(logged(h, "Disabled cleanly"), h.log()::toString);
            assertFalse(tracked.isValid());
            assertNull(h.server.getServicesManager().load(InsomniaApi.class));
            // Reading the saved file after disable proves that disable wrote it; the 0.5 tolerance
            // allows for fatigue changing during the ticks since it was set.
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "data/fatigue.yml"));
            String alice = h.actions.player("Alice").getUniqueId().toString(), bob = h.actions.player("Bob").getUniqueId().toString();
            assertEquals(55.0, saved.getDouble("data.players." + alice + ".fatigue"), 0.5);
            assertEquals(75.0, saved.getDouble("data.players." + bob + ".fatigue"), 0.5);

            // A10 at enable: a mob left in the world from before is removed.
            Entity leftover = orphan(world);
            h.server.getPluginManager().enablePlugin(plugin);
            assertFalse(leftover.isValid());
            assertNotNull(h.server.getServicesManager().load(InsomniaApi.class));
        }
    }

    @Test
    void anOldConfigIsMigratedToVersion4WithABackup() throws Exception {
        // Boots on a config without a version key, without fatigue.slowdown, with rates on the old
        // scale and with a blindness weight but no blindness switch, so the migration has every
        // case to handle.
        try (ServerHarness h = ServerHarness.boot("config_version=null", "fatigue.slowdown=null",
                "fatigue.base_per_minute=0.5", "fatigue.debt_per_minute=0.35", "hallucinations.weights.blindness=7", "hallucinations.effects.blindness=null")) {
            File folder = h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
            assertEquals(4, config.getInt("config_version"));
            // Old rates are divided by 4: 0.5 becomes 0.125 and 0.35 becomes 0.0875.
            assertEquals(0.125, config.getDouble("fatigue.base_per_minute"), 1e-9);
            assertEquals(0.0875, config.getDouble("fatigue.debt_per_minute"), 1e-9);
            assertEquals(2.5, config.getDouble("fatigue.slowdown"));
            assertFalse(config.getBoolean("hallucinations.effects.darkness"));
            // Blindness had its own weight of 7 and no switch; the migrated file gets the switch
            // written as true, and the false default proves the key is really present.
            assertTrue(config.getBoolean("hallucinations.effects.blindness", false), "kept on: the switch is written");
            // The backup holds the file as it was before migration, with the old rate and no
            // version key.
            String backup = Files.readString(new File(folder, "config.yml.before-0.33.0").toPath());
            assertTrue(backup.contains("base_per_minute: 0.5") && !backup.contains("config_version"), backup);
            assertTrue(logged(h, "fatigue.slowdown is now 2.5") && logged(h, "own weight: blindness"), h.log()::toString);
        }
    }

    @Test
    void reloadRejectsABadFileAndKeepsTheOldValues() throws Exception {
        try (ServerHarness h = ServerHarness.boot()) {
            File file = new File(h.server.getPluginManager().getPlugin("BrirotorInsomnia").getDataFolder(), "config.yml");
            String good = Files.readString(file.toPath());
            h.join("Alice");
            h.join("Bob");
            h.actions.op("Alice", true);
            h.tick(1);
            // Every bad file also turns the menu off, so a menu that still works after reload
            // shows that nothing from the bad file was applied.
            String menuOff = good.replaceFirst("menu:\n  enabled: true", "menu:\n  enabled: false");
            // Each bad file is refused with its reason, the file stays as written and the menu stays on.
            for (String bad : List.of(menuOff.replace("slowdown: 2.5", "slowdown: 20"),
                    menuOff + "fatigue_stages: [\n", menuOff.replace("fatigue:\n  enabled: true", "fatigue:\n  enabled: true\n  stages: [20, 60, 40, 80]"))) {
                Files.writeString(file.toPath(), bad);
                // Drains Alice's pending output so that only the reload reply is read below.
                h.output("Alice");
                h.cmd("Alice", "/insomnia admin reload");
                String said = String.join("\n", h.output("Alice"));
                assertTrue(said.contains("The configuration is invalid and was not applied"), said);
                // A refused file is left on disk exactly as written.
                assertEquals(bad, Files.readString(file.toPath()));
                h.cmd("Alice", "/insomnia status");
                assertTrue(String.join("\n", h.output("Alice")).contains("Fatigue: 0.0"));
            }
            assertTrue(logged(h, "fatigue.slowdown must be a number between 0.5 and 10") && logged(h, "config.yml has a YAML error at line")
                    && logged(h, "fatigue.stages must contain four ascending values"), h.log()::toString);
            // Bob was never made op, so the reload command is refused for him.
            h.cmd("Bob", "/insomnia admin reload");
            assertTrue(String.join("\n", h.output("Bob")).contains("do not have permission"));
            Files.writeString(file.toPath(), menuOff);
            // Drains the console so that the assertion sees only this reload's reply.
            h.consoleOutput();
            h.console("insomnia admin reload");
            assertEquals(List.of("[Insomnia] The configuration was reloaded."), h.consoleOutput());
            h.output("Bob");
            h.cmd("Bob", "/insomnia");
            // The valid menu-off file is now applied, so /insomnia answers that the feature is
            // off.
            assertEquals(List.of("chat: [Insomnia] This feature is switched off."), h.output("Bob"));
        }
    }
}
