// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core.lang.Lang;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** What a panel's render gets: the viewer and the plugin's texts in the viewer's language. */
public final class PanelContext {
    private final BrirotorCore core;
    private final Plugin plugin;
    private final Player player;

    PanelContext(BrirotorCore core, Plugin plugin, Player player) {
        this.core = core;
        this.plugin = plugin;
        this.player = player;
    }

    public Player player() {
        return player;
    }

    /** The plugin's lang text (legacy \u00a7) for the viewer; the key itself when the plugin has no lang. */
    public String text(String key, Object... placeholders) {
        Lang lang = core.api().lang().of(plugin);
        return lang == null ? key : lang.text(player, key, placeholders);
    }
}
