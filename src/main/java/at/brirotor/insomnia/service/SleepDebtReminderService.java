/*
 * Each tick this sends a sleep-debt reminder to online players whose debt is at or above the
 * configured threshold, at most once per configured interval. The time of the last reminder is
 * kept in the player's persistent data under LAST, so the interval carries across reconnects. A
 * player seen for the first time only gets a timestamp and no message. Players who are dead,
 * sleeping, busy, paused, lacking the insomnia.use permission or not opted in are skipped without
 * touching the timestamp.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.PlayerFatigueState;

import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class SleepDebtReminderService {

    public static final String PREFERENCE = "sleep_debt_reminders";

    private final InsomniaConfig config;
    private final FatigueService fatigue;
    private final Predicate<Player> optedIn;
    private final Predicate<UUID> busy;

    public SleepDebtReminderService(InsomniaConfig config, FatigueService fatigue,
                                    Predicate<Player> optedIn,
                                    Predicate<UUID> busy) {
        this.config = config;
        this.fatigue = fatigue;
        this.optedIn = optedIn;
        this.busy = busy;
    }

    public void tick(long now) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // This check runs per player, so while reminders are disabled no first-sight timestamp
            // is written either.
            if (!config.debtReminderEnabled() || !config.fatigueEnabled()) continue;

            PersistentDataContainer data = player.getPersistentDataContainer();
            Long last = data.get(LAST, PersistentDataType.LONG);
            if (last == null) {
                // Anchor on first sight instead of firing immediately.
                data.set(LAST, PersistentDataType.LONG, now);
                continue;
            }

            PlayerFatigueState state = fatigue.state(id).orElse(null);
            // Skipping here leaves the timestamp alone, so once debt climbs past the threshold a
            // reminder can fire at once if the interval has already passed.
            if (state == null || state.sleepDebt() < config.debtReminderThreshold()) continue;
            if (player.isDead() || player.isSleeping() || fatigue.isSleeping(id)) continue;
            if (busy.test(id)) continue;
            if (fatigue.pausedReason(player, now) != null) continue;
            if (!player.hasPermission("insomnia.use")) continue;
            if (!optedIn.test(player)) continue;
            // For example, with an interval of 600,000 ms, last = 1,000 and now = 500,000, only
            // 499,000 ms have passed, so nothing is sent.
            if (now - last < config.debtReminderIntervalMillis()) continue;

            player.sendMessage(config.message(player, "debt_reminder.message",
                    "debt", Math.round(state.sleepDebt())));
            data.set(LAST, PersistentDataType.LONG, now);
        }
    }

    /**
     * The fixed namespace and key let later ticks and later sessions read back the same stored
     * value.
     */
    static final NamespacedKey LAST = new NamespacedKey("vystorminsomnia", "debt_reminder_at");
}
