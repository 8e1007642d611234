// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

/** The panels of every plugin, one {@link Panels} registry per plugin. */
public final class PanelRegistry {
    private final BrirotorCore core;
    private final Map<String, Panels> byPlugin = new ConcurrentHashMap<>();

    public PanelRegistry(BrirotorCore core) {
        this.core = core;
    }

    public Panels of(Plugin plugin) {
        return byPlugin.computeIfAbsent(plugin.getName(), name -> new Panels(core, plugin));
    }
}
