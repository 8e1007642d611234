// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import com.google.gson.JsonElement;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** api.web(): the core's local web server for plugin pages, and the client HUD. */
public interface WebInterface {
    ClientUiInterface clientUi();

    void register(Plugin plugin, WebModule module);

    /** Sends the player a personal link to the module page; without one, runs fallback (may be null). */
    WebOpenResult openOrLink(Player player, String module, String path, Runnable fallback);

    boolean available();

    boolean registered(String module);

    /** Queues a keyed update for the player's open page of the module; false when no page is open. */
    boolean push(UUID player, String module, String key, JsonElement payload);
}
