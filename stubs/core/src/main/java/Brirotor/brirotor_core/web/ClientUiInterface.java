// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.Plugin;

/**
 * Tracks which players run the client mod: registering the plugin channel "brirotor:client" marks
 * a client (and fires BrirotorClientReadyEvent); "brirotor:client-hidden" / "brirotor:client-shown"
 * report the UI being hidden or shown (BrirotorClientStateEvent).
 */
public final class ClientUiInterface {
    /** The capability level of the stand-in client: bars (4) and toasts (8). */
    static final int CAPABILITY = 8;
    private static final String CLIENT = "brirotor:client", HIDDEN = "brirotor:client-hidden", SHOWN = "brirotor:client-shown";

    /** Players with the client, to whether their UI is hidden. */
    private final Map<UUID, Boolean> clients = new ConcurrentHashMap<>();
    private final Map<String, ClientUi> uis = new ConcurrentHashMap<>();
    private final Listener listener = new Listener() { };

    ClientUiInterface(BrirotorCore core) {
        Bukkit.getPluginManager().registerEvent(PlayerRegisterChannelEvent.class, listener, EventPriority.MONITOR,
                (l, e) -> { if (e instanceof PlayerRegisterChannelEvent event) channel(event.getPlayer(), event.getChannel()); },
                core, false);
        Bukkit.getPluginManager().registerEvent(PlayerQuitEvent.class, listener, EventPriority.MONITOR,
                (l, e) -> { if (e instanceof PlayerQuitEvent event) forget(event.getPlayer().getUniqueId()); }, core, false);
    }

    public ClientUi of(Plugin plugin) {
        return uis.computeIfAbsent(plugin.getName(), name -> new ClientUi(this));
    }

    boolean has(Player player) {
        return clients.containsKey(player.getUniqueId());
    }

    boolean hidden(Player player) {
        return Boolean.TRUE.equals(clients.get(player.getUniqueId()));
    }

    private void channel(Player player, String channel) {
        UUID id = player.getUniqueId();
        if (channel.equals(CLIENT)) {
            forget(id);
            clients.put(id, false);
            Bukkit.getPluginManager().callEvent(new BrirotorClientReadyEvent(player));
        } else if ((channel.equals(HIDDEN) || channel.equals(SHOWN)) && clients.containsKey(id)) {
            boolean hide = channel.equals(HIDDEN);
            boolean changed = clients.put(id, hide) != hide;
            Bukkit.getPluginManager().callEvent(new BrirotorClientStateEvent(player, changed));
        }
    }

    /** A new client session or a quit: the client holds no elements any more. */
    private void forget(UUID player) {
        clients.remove(player);
        uis.values().forEach(ui -> ui.forget(player));
    }
}
