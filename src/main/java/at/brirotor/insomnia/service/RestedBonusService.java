/*
 * Manages a temporary rested bonus stored as an expiry time on the player's fatigue state.
 * Granting sets the expiry; while it lies in the future, XP gains are boosted, hunger loss is
 * reduced and players outside combat are healed every five seconds. Every effect also depends on
 * the config toggle and the per-player REST_BONUS flag check.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.PlayerFatigueState;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;

public final class RestedBonusService {
    private final InsomniaConfig config;
    private final FatigueService fatigue;
    private final ActivityService activity;
    /**
     * Throttle for healing; it starts at 0, so the first tick heals.
     */
    private long nextRegenAt;

    public RestedBonusService(InsomniaConfig config, FatigueService fatigue, ActivityService activity) {
        this.config = config;
        this.fatigue = fatigue;
        this.activity = activity;
    }

    /**
     * Replaces the expiry rather than extending it, and does nothing for a player whose state is
     * not ready.
     */
    public void grant(Player player, long now) {
        if (!config.restedEnabled() || !fatigue.ready(player.getUniqueId())) return;
        if (config.denied(InsomniaFlags.Key.REST_BONUS, player)) return;
        fatigue.require(player.getUniqueId()).restedUntilEpochMillis(now + config.restedDurationMillis());
    }

    public boolean active(UUID player, long now) {
        return config.restedEnabled() && fatigue.state(player)
                .map(state -> state.restedUntilEpochMillis() > now).orElse(false);
    }

    /**
     * Only positive XP gains are scaled.
     */
    public void applyXp(PlayerExpChangeEvent event, long now) {
        if (event.getAmount() <= 0 || !active(event.getPlayer().getUniqueId(), now)) return;
        if (config.denied(InsomniaFlags.Key.REST_BONUS, event.getPlayer())) return;
        fatigue.state(event.getPlayer().getUniqueId()).ifPresent(state ->
                event.setAmount(state.restedXp(event.getAmount(), config.restedXpMultiplier())));
    }

    public void applyHunger(FoodLevelChangeEvent event, long now) {
        if (!(event.getEntity() instanceof Player player)
                || !active(player.getUniqueId(), now)) return;
        int current = player.getFoodLevel();
        // Food gains and unchanged levels pass through untouched.
        if (event.getFoodLevel() >= current) return;
        if (config.denied(InsomniaFlags.Key.REST_BONUS, player)) return;
        int loss = current - event.getFoodLevel();
        // The reduction is clamped to 0..1. With a loss of 3 and a reduction of 0.5, the expected
        // loss is 1.5: the floor gives 1, and a 50% roll raises it to 2. On average the loss
        // equals the expected fraction.
        double keepFraction = Math.max(0, Math.min(1, config.restedHungerReduction()));
        double expectedLoss = loss * (1 - keepFraction);
        int adjustedLoss = (int) Math.floor(expectedLoss);
        if (ThreadLocalRandom.current().nextDouble() < expectedLoss - adjustedLoss) {
            adjustedLoss++;
        }
        event.setFoodLevel(Math.max(0, current - adjustedLoss));
    }

    public void tick(long now) {
        // Heals at most once every 5 s however often it is called; the schedule advances even when
        // the amount is not positive.
        if (!config.restedEnabled() || now < nextRegenAt) return;
        nextRegenAt = now + 5_000L;
        double amount = config.restedRegenPerFiveSeconds();
        if (amount <= 0) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!active(player.getUniqueId(), now)
                    || activity.inCombat(player.getUniqueId(), now)
                    || player.isDead() || player.getHealth() <= 0) continue;
            double max = player.getMaxHealth();
            if (player.getHealth() >= max) continue;
            if (config.denied(InsomniaFlags.Key.REST_BONUS, player)) continue;
            // Healing never goes past the maximum.
            player.setHealth(Math.min(max, player.getHealth() + amount));
        }
    }

    public long remainingMinutes(UUID player, long now) {
        var state = fatigue.state(player).orElse(null);
        if (state == null || state.restedUntilEpochMillis() <= now) return 0;
        // Rounds up to whole minutes with a minimum of 1: 61_000 ms left gives (61_000 + 59_999) /
        // 60_000 = 2.
        return Math.max(1, (state.restedUntilEpochMillis() - now + 59_999L) / 60_000L);
    }

    public String remaining(UUID player, long now) {
        var minutes = remainingMinutes(player, now);
        // Shows "nein" when no bonus time remains.
        return minutes <= 0 ? "nein" : minutes + " min";
    }
}
