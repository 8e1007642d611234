/*
 * Keeps a per-player fatigue value in a YAML file. A one-second main-thread timer raises fatigue
 * for awake players, lowers it for sleeping ones and messages players when they cross a stage
 * boundary. The values live in one in-memory YamlConfiguration keyed by UUID string, which the
 * timer, the quit handler and the disable path share. A save serializes a snapshot on the main
 * thread and writes it on another thread through a temporary file. At most one write runs at a
 * time, and disabling waits for it before a final synchronous write.
 */
package at.brirotor.insomnia;

import at.brirotor.insomnia.api.InsomniaStage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.GameMode;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Tracks a minimal fatigue subset when Brirotor Core is unavailable. */
final class LiteMode implements BrirotorInsomniaPlugin.Mode, Listener {
    static final String NOTICE = "Running in Lite mode. Install Brirotor Core for menus, settings and more: https://plugins.example/resources/core/";
    /**
     * Fatigue thresholds passed to InsomniaStage.fromFatigue to pick the stage that is compared
     * before and after each change.
     */
    private static final List<Double> STAGES = List.of(20.0, 40.0, 60.0, 80.0);
    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration fatigue = new YamlConfiguration();
    private BukkitTask timer;
    private int secondsSinceSave;
    /**
     * Set when fatigue changed since the last snapshot, or again when a background write failed,
     * so that the next save retries.
     */
    private boolean dirty;
    /**
     * The background write in flight, whose result tells whether it succeeded; it is null once
     * collected.
     */
    private CompletableFuture<Boolean> pendingSave;

    LiteMode(final JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "lite-fatigue.yml");
    }

    @Override public void onEnable() {
        if (this.file.exists()) {
            try {
                this.fatigue.load(this.file);
            } catch (final IOException | InvalidConfigurationException exception) {
                this.plugin.getLogger().severe("Could not load " + this.file.getName() + ": " + exception.getMessage());
                this.plugin.getServer().getPluginManager().disablePlugin(this.plugin);
                // Returning here skips the listener and the timer, so nothing is tracked or saved
                // after a failed load.
                return;
            }
        }
        this.plugin.getLogger().info(NOTICE);
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
        // Runs tick on the main thread every 20 ticks, after a first delay of 20 ticks.
        this.timer = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, this::tick, 20L, 20L);
    }

    static double fatigueAfter(final double fatigue, final boolean sleeping, final int seconds) {
        // Sleeping removes one point per second and being awake adds awakeRate; the result is
        // clamped to 0–100. For example, 50 sleeping for 1 second gives 49, and 0.4 gives 0.
        final double awakeRate = 0.0008333333333333334; return Math.clamp(fatigue + seconds * (sleeping ? -1 : awakeRate), 0, 100);
    }

    private void tick() {
        for (final Player player : this.plugin.getServer().getOnlinePlayers()) {
            final var mode = player.getGameMode();
            if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR || player.isDead()) continue;
            final var id = player.getUniqueId().toString();
            final double previous = this.fatigue.getDouble(id), next = fatigueAfter(previous, player.isSleeping(), 1);
            // Unchanged values, such as a sleeper already at 0 or an awake player at 100, mark
            // nothing dirty and send nothing.
            if (previous == next) continue;
            // Zero removes the key, so rested players leave no entry, and getDouble returns 0 for
            // them again.
            this.fatigue.set(id, next == 0 ? null : next);
            this.dirty = true;
            final var stage = InsomniaStage.fromFatigue(next, STAGES);
            // A message goes out only when the stage changes while fatigue rises, or on reaching
            // RESTED; dropping from a higher stage to a lower tired stage is silent.
            if (stage != InsomniaStage.fromFatigue(previous, STAGES) && (next > previous || stage == InsomniaStage.RESTED)) {
                final var text = switch (stage) {
                    case RESTED -> "You feel rested.";
                    case TIRED -> "You feel tired.";
                    case EXHAUSTED -> "You feel exhausted.";
                    case OVERMUEDET -> "You feel overtired.";
                    case SLEEP_DEPRIVATION -> "You are sleep deprived.";
                };
                player.sendMessage(text);
            }
        }
        // The counter grows once per tick call, so a save is attempted every 300 runs.
        if (++this.secondsSinceSave >= 300) {
            this.secondsSinceSave = 0;
            this.save();
        }
    }

    @EventHandler public void join(final PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) event.getPlayer().sendMessage(NOTICE);
    }

    @EventHandler public void quit(final PlayerQuitEvent event) {
        this.save();
    }

    @Override public void onDisable() {
        if (this.timer != null) this.timer.cancel();
        this.finishPendingSave();
        if (this.dirty) this.writeSnapshot(this.fatigue.saveToString());
    }

    private void save() {
        // While a write is running the save is skipped with dirty left set, so a later tick or
        // quit retries it.
        if (this.pendingSave != null && !this.pendingSave.isDone()) return;
        this.finishPendingSave();
        if (!this.dirty) return;
        // Serializing here hands the background task a fixed string, so later changes made by tick
        // cannot race with the write.
        final var snapshot = this.fatigue.saveToString();
        this.pendingSave = CompletableFuture.supplyAsync(() -> this.writeSnapshot(snapshot));
        // finishPendingSave sets this again if the write returns false.
        this.dirty = false;
    }

    private void finishPendingSave() {
        if (this.pendingSave == null) return;
        // join blocks until the background write ends.
        if (!this.pendingSave.join()) this.dirty = true;
        this.pendingSave = null;
    }

    private boolean writeSnapshot(final String snapshot) {
        final var pending = new File(this.file.getParentFile(), this.file.getName() + ".tmp");
        try {
            Files.createDirectories(this.file.getParentFile().toPath());
            Files.writeString(pending.toPath(), snapshot);
            // The .tmp file is written first and then moved over the real one, so a write that
            // fails partway leaves the previous file intact.
            Files.move(pending.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (final IOException exception) {
            this.plugin.getLogger().severe("Could not save " + this.file.getName() + ": " + exception.getMessage());
            return false;
        }
    }
}
