// Stand-in server: a boss bar that writes what its players would see into their recorded output.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Output lines: "bossbar: <title> <progress>" on show and change, "bossbar: <title> hidden" on removal. */
public final class StandInBossBar implements BossBar {
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    /**
     * The style argument is dropped here, while Bukkit's boss bar keeps it and returns it from
     * getStyle.
     */
    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
    }

    private String line() { return "bossbar: " + Screen.strip(title) + " " + String.format(Locale.ROOT, "%.2f", progress); }

    private void show() { for (Player p : players) ((StandInPlayer) p).record(line()); }

    @Override public void setTitle(String title) { this.title = title; show(); }
    @Override public void setColor(BarColor color) { this.color = color; }

    @Override public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        show();
    }

    @Override public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        ((StandInPlayer) player).record(line());
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) ((StandInPlayer) player).record("bossbar: " + Screen.strip(title) + " hidden");
    }

    @Override public void removeAll() { for (Player p : new ArrayList<>(players)) removePlayer(p); }
}
