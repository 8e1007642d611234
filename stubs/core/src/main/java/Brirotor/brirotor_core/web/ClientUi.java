// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/** One plugin's HUD channel to the client mod; the stand-in "client" prints each change as a chat line. */
public final class ClientUi {
    private final ClientUiInterface clients;
    /** player to element id to the element's current properties. */
    private final Map<UUID, Map<String, Map<String, Object>>> shown = new ConcurrentHashMap<>();

    ClientUi(ClientUiInterface clients) {
        this.clients = clients;
    }

    /** The player runs the client mod with at least this capability level. */
    public boolean available(Player player, int capability) {
        return clients.has(player) && capability <= ClientUiInterface.CAPABILITY;
    }

    /** False while the client's UI is hidden. */
    public boolean visible(Player player) {
        return clients.has(player) && !clients.hidden(player);
    }

    public boolean has(Player player, String id) {
        return shown.getOrDefault(player.getUniqueId(), Map.of()).containsKey(id);
    }

    public boolean put(Player player, ClientElement element) {
        if (!clients.has(player)) return false;
        shown.computeIfAbsent(player.getUniqueId(), p -> new ConcurrentHashMap<>())
                .put(element.id, new LinkedHashMap<>(element.props));
        player.sendMessage("[hud] put " + ClientElement.describe(element.id, element.props));
        return true;
    }

    /** Changes only the properties set on element; false when the client has no such element. */
    public boolean patch(Player player, ClientElement element) {
        Map<String, Object> current = shown.getOrDefault(player.getUniqueId(), Map.of()).get(element.id);
        if (current == null || !clients.has(player)) return false;
        current.putAll(element.props);
        player.sendMessage("[hud] patch " + ClientElement.describe(element.id, element.props));
        return true;
    }

    public void remove(Player player, String id) {
        Map<String, Map<String, Object>> elements = shown.get(player.getUniqueId());
        if (elements != null && elements.remove(id) != null && clients.has(player)) player.sendMessage("[hud] remove " + id);
    }

    public boolean toast(Player player, ClientElement.Toast toast) {
        if (!clients.has(player)) return false;
        player.sendMessage("[hud] toast " + ClientElement.describe("", toast.props).trim());
        return true;
    }

    void forget(UUID player) {
        shown.remove(player);
    }
}
