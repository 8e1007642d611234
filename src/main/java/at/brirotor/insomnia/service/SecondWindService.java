/*
 * Each tick this grants a one-time speed and haste burst to online players whose fatigue has
 * reached the third stage threshold, and adds COST fatigue once that burst ends. Burst state is
 * read and written through AwakeCycle on the player's persistent data container, so nothing is
 * kept in memory between ticks. For each player the expiry check runs before the grant check, so a
 * single tick either settles an ending burst or starts a new one, never both. waitWhile can swap
 * the hold-back predicate at any time, and preview only plays the cue and sends a description.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.config.InsomniaConfig;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Grants a one-time burst of speed and haste once fatigue reaches the third
 * stage, and charges extra fatigue when the burst runs out.
 */
public final class SecondWindService {

    /**
     * Potion length in server ticks: at 20 ticks per second, 3600 ticks match the 180,000 ms of
     * DURATION_MILLIS, which is three minutes.
     */
    public static final int DURATION_TICKS = 3600;
    public static final long DURATION_MILLIS = 180_000;
    /**
     * Fatigue added when the burst expires; messages cast it to int, so a fractional cost would be
     * shown truncated.
     */
    public static final double COST = 5;

    private final InsomniaConfig config;
    private final FatigueService fatigue;
    /**
     * Players for whom this returns true are never granted a burst, but a burst that is already
     * running still expires and charges its cost.
     */
    private final Predicate<UUID> away;
    /**
     * Holds nobody back until waitWhile replaces it.
     */
    private Predicate<UUID> notNow = id -> false;

    public SecondWindService(InsomniaConfig config, FatigueService fatigue, Predicate<UUID> away) {
        this.config = config;
        this.fatigue = fatigue;
        this.away = away;
    }

    /** Holds the burst back for players matching the given predicate. */
    public void waitWhile(Predicate<UUID> notNow) {
        this.notNow = notNow;
    }

    /** Whether fatigue has climbed to the third stage threshold. */
    static boolean reached(double fatigueValue, List<Double> thresholds) {
        // For example, thresholds [20, 50, 80] with fatigue 80 give true, and 79.9 gives false;
        // with fewer than three thresholds the result is always false.
        return thresholds.size() >= 3 && fatigueValue >= thresholds.get(2);
    }

    /**
     * All four conditions must hold, so a burst that was already used blocks a new one whatever
     * the fatigue level.
     */
    static boolean due(boolean enabled, boolean used, double fatigueValue,
                       List<Double> thresholds, boolean eligible) {
        return enabled && !used && eligible && reached(fatigueValue, thresholds);
    }

    /** Expiry is kept in the player's persistent data rather than in a timer
     * handle, so it survives reconnects and restarts. */
    public void tick(long now) {
        List<Double> thresholds = config.stageThresholds();
        // Without this return, the thresholds.get(0) call below would throw on an empty list.
        if (thresholds.isEmpty()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // Skips players for whom fatigue is not ready or holds no state, so the fatigue, stage
            // and debt reads below have a state behind them.
            if (!fatigue.ready(id) || fatigue.state(id).isEmpty()) continue;
            PersistentDataContainer pdc = player.getPersistentDataContainer();
            double value = fatigue.fatigue(id);
            // The awake cycle is updated from current fatigue and the first stage threshold on
            // every tick, before any burst check.
            AwakeCycle.update(pdc, value, thresholds.get(0));

            // A value of zero or less means no burst is pending expiry.
            long dueAt = AwakeCycle.secondWindDue(pdc);
            if (dueAt > 0 && now >= dueAt) {
                // The burst has run out: charge its price.
                AwakeCycle.clearSecondWindDue(pdc);
                fatigue.addFatigue(id, COST);
                player.sendMessage(config.message(player, "second_wind.end", "fatigue", (int) COST));
                // Skipping the rest here keeps the same tick from checking eligibility right after
                // charging.
                continue;
            }

            // Only living, awake, present players in survival or adventure qualify.
            boolean eligible = !player.isDead() && !player.isSleeping()
                    && !fatigue.isSleeping(id)
                    && !away.test(id)
                    && !notNow.test(id)
                    && (player.getGameMode() == GameMode.SURVIVAL
                    || player.getGameMode() == GameMode.ADVENTURE);
            if (!due(config.secondWindEnabled(), AwakeCycle.secondWindUsed(pdc), value, thresholds, eligible)) {
                continue;
            }
            // The stored expiry is now plus 180,000 ms, and later ticks compare it against their
            // own now, so every caller must pass time from the same millisecond clock.
            AwakeCycle.markSecondWind(pdc, now + DURATION_MILLIS);
            boost(player);
            // Records the grant with the stage, fatigue and sleep debt as they stood when the
            // burst began.
            fatigue.markHistory(id, now, HallucinationService.marker(
                    "second_wind", fatigue.stage(id), value, fatigue.sleepDebt(id)));
        }
    }

    /** Plays the cue and describes the burst without granting it. */
    public void preview(Player player, long now) {
        // No potions are applied and no persistent data changes here, so a preview never uses up
        // the burst.
        cue(player);
        player.sendMessage(config.message(player, "wind_preview",
                "minutes", (int) (DURATION_MILLIS / 60_000), "fatigue", (int) COST));
    }

    /** Applies the burst's potion effects. */
    Consumer<Player> potions = player -> {
        // Amplifier 0 is the first effect level; the flags turn off ambient and particles and keep
        // the icon.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, DURATION_TICKS, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, DURATION_TICKS, 0, false, false, true));
    };

    /**
     * Applies the potions, then plays the sound, then sends the start message, which shows 3
     * minutes (180,000 / 60,000) and 5 fatigue.
     */
    private void boost(Player player) {
        potions.accept(player);
        cue(player);
        player.sendMessage(config.message(player, "second_wind.start",
                "minutes", (int) (DURATION_MILLIS / 60_000), "fatigue", (int) COST));
    }

    /**
     * The sound plays at the player's own location in the PLAYERS category, at that player's
     * volume, using the configured cue together with the default key registered for second_wind.
     */
    private void cue(Player player) {
        SoundCues.play(config.volumeFor(player), player, player.getLocation(),
                config.cue("second_wind"), SoundCategory.PLAYERS,
                SoundCues.DEFAULTS.get("second_wind").key());
    }
}
