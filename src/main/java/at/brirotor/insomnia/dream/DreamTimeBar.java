/*
 * Shows one player a boss bar that counts down a timer. The constructor creates the bar and
 * attaches the player. Each update call refreshes the title, fill and colour from the remaining
 * time, and close detaches every viewer.
 */
package at.brirotor.insomnia.dream;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class DreamTimeBar {
    private final BossBar bar;
    private final long durationMillis;

    public DreamTimeBar(Player player, long durationMillis) {
        // Clamped to at least 1 ms so progress never divides by zero.
        this.durationMillis = Math.max(1, durationMillis);
        bar = Bukkit.createBossBar("", BarColor.PURPLE, BarStyle.SOLID);
        bar.addPlayer(player);
    }

    public void update(long remainingMillis, String title) {
        bar.setTitle(title);
        bar.setProgress(progress(remainingMillis, durationMillis));
        bar.setColor(remainingMillis <= 30_000L ? BarColor.RED
                : remainingMillis <= 60_000L ? BarColor.YELLOW : BarColor.PURPLE);
    }

    public void close() { bar.removeAll(); }

    static double progress(long remainingMillis, long durationMillis) {
        return Math.max(0.0, Math.min(1.0,
                remainingMillis / (double) Math.max(1, durationMillis)));
    }

    static String timeText(long remainingMillis) {
        long millis = Math.max(0L, remainingMillis);
        // Rounds partial seconds up, so 1500 ms shows 0:02 and 61000 ms shows 1:01.
        long seconds = millis / 1000L + (millis % 1000L == 0L ? 0 : 1);
        long remainder = seconds % 60L;
        return (seconds / 60L) + ":" + (remainder < 10L ? "0" : "") + remainder;
    }
}
