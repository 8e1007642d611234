/*
 * Shares one server on which a microsleep check runs every second, always fires and lasts exactly
 * 2 seconds, with a 5 second grace after recovery and the other random features switched off. The
 * tests reach the microsleep service and the effect budget through the plugin. They follow the
 * whole cycle: a warning, then spectator mode on a camera while an armor stand shows the body,
 * then a return to the saved spot. The session snapshot in the player's persistent data is what
 * lets a join after a quit or a crash restore the player. The last test checks each refusal:
 * flying, water, combat, grace and cooldown.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.brirotor.insomnia.service.EffectBudget;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.MicrosleepService;

/** F4 microsleep, F5 its recovery after a quit or crash, and the refusals. */
class MicrosleepJobsTest {
    /**
     * Read and written straight on the player's persistent data, so the namespace must match the
     * one the plugin writes.
     */
    static final NamespacedKey SESSION = new NamespacedKey("vystorminsomnia", "microsleep_session");
    /**
     * Holds an epoch-milliseconds time; start is refused while now is before it.
     */
    static final NamespacedKey GRACE = new NamespacedKey("vystorminsomnia", "microsleep_recovery_until");
    static ServerHarness h;
    static MicrosleepService microsleep;
    static EffectBudget budget;

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot("microsleep.chance_per_check=1.0", "microsleep.check_interval_seconds=1",
                "microsleep.duration_min_seconds=2", "microsleep.duration_max_seconds=2",
                "microsleep.recovery_grace_seconds=5", "hallucinations.enabled=false",
                "insomnia_mobs.enabled=false", "rewards.second_wind.enabled=false");
        microsleep = PluginParts.of(h, "microsleep");
        budget = PluginParts.of(h, "effectBudget");
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    static boolean has(List<String> lines, String part) { return lines.stream().anyMatch(l -> l.contains(part)); }

    @Test
    void aWarnedPlayerNodsOffWatchesItsBodyAndComesBack() {
        Player alice = h.join("Alice");
        Player bob = h.join("Bob");
        h.actions.hold("Alice", Material.IRON_SWORD, 1);
        Location origin = alice.getLocation().clone();
        h.console("insomnia admin setfatigue Alice 90");
        // Clears Alice's entry in the effect budget so that earlier effects cannot hold back the
        // roll.
        budget.forget(alice.getUniqueId());
        assertTrue(PluginParts.waitFor(h, 2, () -> microsleep.warning(alice.getUniqueId())));
        assertTrue(has(h.output("Alice"), "actionbar: Your eyes are closing..."));
        // The warning comes first; the microsleep itself must start within 7 seconds of it.
        assertTrue(PluginParts.waitFor(h, 7, () -> microsleep.isActive(alice.getUniqueId())));
        h.tick(3);
        assertTrue(has(h.output("Alice"), "actionbar: You nod off..."));
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        // The spectator target is a marker stand, that is, the camera, and not the body stand
        // found further down.
        ArmorStand camera = (ArmorStand) alice.getSpectatorTarget();
        assertTrue(camera.isMarker());
        assertTrue(alice.getPersistentDataContainer().has(SESSION, PersistentDataType.STRING));
        assertFalse(bob.canSee(alice));
        List<String> seen = h.output("Bob");
        // Bob sees the body stand holding Alice's iron sword while Alice herself is hidden.
        assertTrue(has(seen, "equipment: Armor Stand hand=iron_sword"), () -> "Bob: " + seen);
        // The duration is fixed at 2 seconds, so a 4 second wait is enough for the microsleep to
        // end.
        assertTrue(PluginParts.waitFor(h, 4, () -> !microsleep.isActive(alice.getUniqueId())));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        // Alice is put back at the exact location saved before the microsleep.
        assertEquals(origin, alice.getLocation());
        assertFalse(camera.isValid());
        assertFalse(alice.getPersistentDataContainer().has(SESSION, PersistentDataType.STRING));
        assertTrue(bob.canSee(alice));
        // a hit on the body wakes the sleeper and reaches it
        assertTrue(microsleep.start(alice, System.currentTimeMillis()));
        // The body is the non-marker stand; the marker one is the camera.
        ArmorStand body = PluginParts.around(alice, ArmorStand.class).stream()
                .filter(s -> !s.isMarker() && s.isValid()).findFirst().orElseThrow();
        double health = alice.getHealth();
        h.actions.attack("Bob", body.getUniqueId().toString(), 3.0);
        assertFalse(microsleep.isActive(alice.getUniqueId()));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        // The 3 points dealt to the body come off Alice's own health.
        assertEquals(health - 3.0, alice.getHealth(), 1e-6);
        assertFalse(body.isValid());
        h.actions.quit("Alice");
        h.actions.quit("Bob");
    }

    @Test
    void aQuitOrACrashDuringMicrosleepIsMendedOnJoinWithAGrace() {
        Player carol = h.join("Carol");
        Location origin = carol.getLocation().clone();
        assertTrue(microsleep.start(carol, System.currentTimeMillis()));
        // Kept so that a crash can be faked later: a crash leaves this entry behind.
        String snapshot = carol.getPersistentDataContainer().get(SESSION, PersistentDataType.STRING);
        h.actions.quit("Carol");
        carol = h.join("Carol");
        // The 5 in the message is recovery_grace_seconds from the boot settings.
        assertTrue(has(h.output("Carol"), "You jolt awake. No microsleep can catch you for 5 s."));
        assertEquals(GameMode.SURVIVAL, carol.getGameMode());
        assertEquals(origin, carol.getLocation());
        assertFalse(microsleep.start(carol, System.currentTimeMillis()), "grace");
        h.cmd("Carol", "insomnia");
        assertTrue(has(h.output("Carol"), "still coming round from a microsleep"));
        // a crash leaves the snapshot behind, the player in spectator mode elsewhere
        carol.getPersistentDataContainer().set(SESSION, PersistentDataType.STRING, snapshot);
        carol.setGameMode(GameMode.SPECTATOR);
        h.actions.teleport("Carol", new Location(carol.getWorld(), 30, 65, 30));
        h.actions.quit("Carol");
        Player back = h.join("Carol");
        assertEquals(GameMode.SURVIVAL, back.getGameMode());
        // The location comes from the snapshot, not from where Carol quit.
        assertEquals(origin, back.getLocation());
        assertNull(back.getPersistentDataContainer().get(SESSION, PersistentDataType.STRING));
        assertTrue(has(h.output("Carol"), "You jolt awake."));
        assertTrue(has(h.log(), "Restored Carol from an interrupted microsleep"));
        h.actions.quit("Carol");
    }

    @Test
    void noMicrosleepWhenUnsafeInGraceOrCoolingDown() {
        Player dave = h.join("Dave");
        h.join("Eve");
        long now = System.currentTimeMillis();
        dave.setAllowFlight(true);
        dave.setFlying(true);
        // Each refusal is checked on its own, and the previous condition is undone before the
        // next.
        assertFalse(microsleep.start(dave, now), "flying");
        dave.setFlying(false);
        Location feet = dave.getLocation();
        feet.getBlock().setType(Material.WATER);
        assertFalse(microsleep.start(dave, now), "in water");
        feet.getBlock().setType(Material.AIR);
        h.actions.attack("Eve", "Dave", 1.0);
        // Eve's hit puts Dave in combat, which alone refuses the start.
        assertFalse(microsleep.start(dave, System.currentTimeMillis()), "in combat");
        Player finn = h.join("Finn");
        // A grace ending a minute after now blocks start; once it is removed, start succeeds.
        finn.getPersistentDataContainer().set(GRACE, PersistentDataType.LONG, now + 60_000);
        assertFalse(microsleep.start(finn, now), "grace");
        finn.getPersistentDataContainer().remove(GRACE);
        assertTrue(microsleep.start(finn, now));
        microsleep.end(finn, true);
        // the roll: Hal is warned; Ivy had a microsleep a moment ago, Jo is in a grace
        FatigueService fatigue = PluginParts.of(h, "fatigue");
        List<Player> rolled = List.of(h.join("Hal"), h.join("Ivy"), h.join("Jo"));
        for (Player p : rolled) h.console("insomnia admin setfatigue " + p.getName() + " 90");
        // Marking Ivy's last microsleep as now puts her in the cooldown.
        fatigue.require(rolled.get(1).getUniqueId()).lastMicrosleepEpochMillis(System.currentTimeMillis());
        rolled.get(2).getPersistentDataContainer().set(GRACE, PersistentDataType.LONG, now + 60_000);
        for (Player p : rolled) budget.forget(p.getUniqueId());
        // Hal, with nothing in the way, is warned within 2 seconds; the extra second gives Ivy and
        // Jo a check in which they must not be warned.
        assertTrue(PluginParts.waitFor(h, 2, () -> microsleep.warning(rolled.get(0).getUniqueId())));
        h.waitSeconds(1);
        assertFalse(microsleep.warning(rolled.get(1).getUniqueId()), "cooldown");
        assertFalse(microsleep.warning(rolled.get(2).getUniqueId()), "grace");
        for (String name : List.of("Dave", "Eve", "Finn", "Hal", "Ivy", "Jo")) h.actions.quit(name);
    }
}
