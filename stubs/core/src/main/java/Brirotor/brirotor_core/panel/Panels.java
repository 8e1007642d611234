// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core._uiMethods.menu.Screen;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One plugin's panels. A panel is drawn as a chat screen: title, tab row, the chosen tab's content,
 * footer buttons and, with a web scope, a web link. Tab switches and refresh() redraw it (render
 * runs again); every click checks access first. When render fails or returns null, the fallback
 * opener stands in if dialogFallback(true) allows it.
 */
public final class Panels {
    private final BrirotorCore core;
    private final Plugin plugin;
    private final Map<String, PanelSpec> specs = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, String>> tabs = new ConcurrentHashMap<>();

    Panels(BrirotorCore core, Plugin plugin) {
        this.core = core;
        this.plugin = plugin;
    }

    /** Registers the panel; with a menu category it also takes over that directory entry. */
    public void register(String name, PanelSpec spec) {
        specs.put(name, spec);
        if (spec.category != null) {
            core.api().gui().registerMenu(plugin, name, spec.titleRef, spec.icon, spec.access,
                    player -> open(player, name), spec.category.group(), spec.descriptionRef);
        }
    }

    /** Opens the panel on its first tabs. */
    public void open(Player player, String name) {
        tabs.remove(player.getUniqueId());
        show(player, name);
    }

    private void show(Player player, String name) {
        PanelSpec spec = specs.get(name);
        if (spec == null) {
            player.sendMessage("\u00a7cNo such panel: " + name);
            return;
        }
        if (!spec.access.test(player)) {
            player.sendMessage("\u00a7cYou cannot open this.");
            return;
        }
        Panel panel;
        try {
            panel = spec.render.apply(new PanelContext(core, plugin, player));
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "Panel " + plugin.getName() + ":" + name + " failed to render", failure);
            panel = null;
        }
        if (panel == null) {
            if (spec.dialogFallback && spec.fallback != null) {
                spec.fallback.accept(player);
            } else {
                player.sendMessage("\u00a7cThis panel cannot be shown right now.");
            }
            return;
        }
        Screen screen = new Screen(core.api().gui().command(), player,
                Screen.legacy(core.api().lang().resolve(panel.title, player)));
        BiConsumer<Player, Predicate<Player>> click = (clicker, run) -> {
            if (!spec.access.test(clicker)) {
                clicker.sendMessage("\u00a7cYou cannot use this any more.");
            } else if (run.test(clicker)) {
                show(clicker, name);
            }
        };
        panel.draw(new Ui.Draw(core, screen, tabs.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>()),
                (clicker, words) -> show(clicker, name), click));
        // A panel with a web scope links to that web module (the link is sent as chat).
        if (spec.webScope != null && core.api().web().registered(spec.webScope)) {
            screen.line(screen.button(core.api().lang().core().component(player, "menu.web-button"), null,
                    (clicker, words) -> click.accept(clicker, p -> {
                        core.api().web().openOrLink(p, spec.webScope, spec.webPath, null);
                        return false;
                    })));
        }
        screen.send();
    }
}
