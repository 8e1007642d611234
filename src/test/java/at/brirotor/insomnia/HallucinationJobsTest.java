/*
 * Covers hallucinations and the effect budget that gates them, on one shared server.
 * Sleep-deprivation hallucinations are certain and checks run every second, while microsleeps,
 * insomnia mobs and second wind are off so they do not add effects. The first three tests let
 * effects play and read the player's output for sound, particle and block lines. The last calls
 * EffectBudget.verdict directly with timestamps ahead of now, so rules measured in minutes are
 * checked without waiting. Each test quits its players at the end, since the server is not reset
 * between tests.
 */
package at.brirotor.insomnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.service.ActivityService;
import at.brirotor.insomnia.service.Effect;
import at.brirotor.insomnia.service.EffectBudget;
import at.brirotor.insomnia.service.EffectRules.Verdict;

/** F1-F3: random hallucinations, the watcher, afterimages; and the effect budget's verdicts. */
class HallucinationJobsTest {
    static ServerHarness h;

    @BeforeAll
    static void boot() throws Exception {
        h = ServerHarness.boot("hallucinations.chance_sleep_deprivation=1.0", "hallucinations.check_interval_seconds=1",
                "microsleep.enabled=false", "insomnia_mobs.enabled=false", "rewards.second_wind.enabled=false");
    }

    @AfterAll
    static void stop() throws Exception { h.close(); }

    static boolean has(List<String> lines, String part) { return lines.stream().anyMatch(l -> l.contains(part)); }

    @Test
    void aSleepDeprivedPlayerIsHauntedOnceTheCalmAfterJoiningIsOver() {
        Player alice = h.join("Alice");
        // At 90 Alice is sleep deprived, but nothing plays for 1.5 s because of the calm after
        // joining.
        h.console("insomnia admin setfatigue Alice 90");
        h.waitSeconds(1.5);
        assertFalse(has(h.output("Alice"), "sound:"), "calm after join");
        EffectBudget budget = PluginParts.of(h, "effectBudget");
        // forget clears the budget's record for Alice, ending that calm, so the next check can
        // play an effect.
        budget.forget(alice.getUniqueId());
        h.waitSeconds(1.5);
        List<String> out = h.output("Alice");
        // the first effect of a stage is a soft one: yawn, whispers or door, all sounds
        assertTrue(has(out, "sound:"), () -> "Alice: " + out);
        assertTrue(budget.last(alice.getUniqueId()).soft());
        // Within another 1.5 s nothing more plays, because the recorded effect spaces out the next
        // one.
        h.waitSeconds(1.5);
        assertFalse(has(h.output("Alice"), "sound:"), "spaced by the budget");
        h.cmd("Alice", "insomnia triggers");
        List<String> history = h.output("Alice");
        // The trigger list records the stage and fatigue; "fatigue 9" matches 90 or a little more
        // after accrual.
        assertTrue(has(history, "while Sleep deprived (fatigue 9"), () -> "history: " + history);
        h.actions.quit("Alice");
    }

    @Test
    void theWatcherIsSeenOnlyByItsOwnerAndVanishesWhenStaredAt() {
        Player wendy = h.join("Wendy");
        Player bob = h.join("Bob");
        // The first command plays the watcher; the second, right after it, is refused.
        h.console("insomnia admin effect Wendy watcher");
        h.console("insomnia admin effect Wendy watcher");
        List<String> console = h.consoleOutput();
        assertTrue(has(console, "The effect was played.") && has(console, "cannot be played right now"), () -> "console: " + console);
        // The stand is found by its scoreboard tag near Wendy. Its horizontal distance, the
        // hypotenuse of the x and z offsets, must lie between 23 and 41 blocks.
        ArmorStand stand = PluginParts.around(wendy, ArmorStand.class).stream()
                .filter(s -> s.getScoreboardTags().contains("brirotor_insomnia_watcher")).findFirst().orElseThrow();
        double distance = Math.hypot(stand.getLocation().getX() - wendy.getLocation().getX(),
                stand.getLocation().getZ() - wendy.getLocation().getZ());
        assertTrue(distance >= 23 && distance <= 41, "distance " + distance);
        assertTrue(wendy.canSee(stand));
        assertFalse(bob.canSee(stand));
        // After three ticks, Wendy's output shows the leather helmet sent to her.
        h.tick(3);
        assertTrue(has(h.output("Wendy"), "head=leather_helmet"), "dressed for Wendy");
        // She looks at the head, 1.6 above the stand's base, and 3.5 s covers the 2 s of gaze
        // needed. The stand is then removed with smoke and a soul-escape sound.
        PluginParts.lookAt(h, wendy, stand.getLocation().getX(), stand.getLocation().getY() + 1.6, stand.getLocation().getZ());
        h.waitSeconds(3.5);
        List<String> out = h.output("Wendy");
        assertFalse(stand.isValid(), "gone after 2 s of gaze");
        assertTrue(has(out, "particle: SMOKE") && has(out, "sound: minecraft:particle.soul_escape"), () -> "Wendy: " + out);
        h.actions.quit("Wendy");
        h.actions.quit("Bob");
    }

    @Test
    void anAfterimageVanishesWithASoundWhenLookedAt() {
        Player ada = h.join("Ada");
        h.console("insomnia admin effect Ada afterimage");
        // Each fake block is reported as "block: x y z material". One to three of them appear, and
        // the first one's coordinates are parsed from its line.
        List<String> shown = h.output("Ada").stream().filter(l -> l.startsWith("block: ")).toList();
        assertTrue(!shown.isEmpty() && shown.size() <= 3, () -> "shown: " + shown);
        String[] first = shown.get(0).split(" ");
        int x = Integer.parseInt(first[1]), y = Integer.parseInt(first[2]), z = Integer.parseInt(first[3]);
        // Aiming at the block's centre (+0.5 on each axis) for 1.2 s makes it vanish: a chime
        // plays and the same position is set back to air for the player.
        PluginParts.lookAt(h, ada, x + 0.5, y + 0.5, z + 0.5);
        h.waitSeconds(1.2);
        List<String> out = h.output("Ada");
        assertTrue(has(out, "sound: minecraft:block.amethyst_block.chime"), () -> "Ada: " + out);
        assertTrue(has(out, "block: " + x + " " + y + " " + z + " minecraft:air"), () -> "Ada: " + out);
        h.actions.quit("Ada");
    }

    @Test
    void theBudgetHoldsEffectsBackWhenCalmBusyInCombatOrTooSoon() {
        UUID id = h.join("Cleo").getUniqueId();
        h.join("Max");
        EffectBudget budget = PluginParts.of(h, "effectBudget");
        ActivityService activity = PluginParts.of(h, "activity");
        InsomniaStage stage = InsomniaStage.EXHAUSTED;
        // Times passed ahead of now are judged as if that much time had passed. The verdict is
        // CALM right after the join and OK at 120_001 ms, so the join calm lasts two minutes;
        // RESTED gives NO_STAGE.
        long now = System.currentTimeMillis();
        assertEquals(Verdict.CALM, budget.verdict(id, now, stage, false, false), "after join");
        assertEquals(Verdict.OK, budget.verdict(id, now + 120_001, stage, false, false));
        assertEquals(Verdict.NO_STAGE, budget.verdict(id, now + 120_001, InsomniaStage.RESTED, false, false));
        budget.forget(id);
        // An open container gives BUSY even a minute later. After closing, it is still BUSY at 4 s
        // and OK at 5.1 s, so busy lasts about five seconds past the close.
        h.actions.open("Cleo");
        now = System.currentTimeMillis();
        assertEquals(Verdict.BUSY, budget.verdict(id, now + 60_000, stage, budget.containerOpen(id), false), "chest open");
        h.actions.close("Cleo");
        assertEquals(Verdict.BUSY, budget.verdict(id, now + 4_000, stage, budget.containerOpen(id), false), "just closed");
        assertEquals(Verdict.OK, budget.verdict(id, now + 5_100, stage, budget.containerOpen(id), false));
        // After Max hits Cleo, the activity service reports combat and the verdict is COMBAT.
        h.actions.attack("Max", "Cleo", 1.0);
        now = System.currentTimeMillis();
        assertEquals(Verdict.COMBAT, budget.verdict(id, now + 5_100, stage, false, activity.inCombat(id, now)));
        // With calm and combat both true, CALM is returned, so calm is checked first.
        budget.calm(id, now);
        assertEquals(Verdict.CALM, budget.verdict(id, now, stage, false, true), "calm wins over combat");
        budget.forget(id);
        // After a yawn in EXHAUSTED the next effect waits 240 s: BUDGET at 239_999, OK at 240_000.
        // In SLEEP_DEPRIVATION 60 s is enough, while in TIRED 599_999 ms is still too soon.
        budget.record(id, now, Effect.YAWN, stage);
        assertEquals(Verdict.BUDGET, budget.verdict(id, now + 239_999, stage, false, false));
        assertEquals(Verdict.OK, budget.verdict(id, now + 240_000, stage, false, false));
        assertEquals(Verdict.OK, budget.verdict(id, now + 60_000, InsomniaStage.SLEEP_DEPRIVATION, false, false));
        assertEquals(Verdict.BUDGET, budget.verdict(id, now + 599_999, InsomniaStage.TIRED, false, false));
        h.actions.time("set", "midnight", null);
        h.actions.place("Cleo", Material.RED_BED, null);
        h.actions.bed("Cleo", null);
        // Leaving a bed starts a new calm: 119 s later the verdict is CALM again, even though
        // forget cleared the record while Cleo was in bed.
        budget.forget(id);
        h.actions.leaveBed("Cleo");
        now = System.currentTimeMillis();
        assertEquals(Verdict.CALM, budget.verdict(id, now + 119_000, stage, false, false), "after leaving the bed");
        h.actions.quit("Cleo");
        h.actions.quit("Max");
    }
}
