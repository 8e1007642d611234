// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setColor(BarColor color);
    /** @throws IllegalArgumentException outside 0..1 */
    void setProgress(double progress);
    void addPlayer(Player player);
    void removeAll();
}
