// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Registers staged handlers on the server's plugin manager for the given plugin (so they go
 * away when it is disabled). Sub-type events reach the handler of their super type.
 */
public final class EventStages {
    EventStages() {}

    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, Consumer<E> handler) {
        handle(plugin, type, stage, false, handler);
    }

    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, boolean ignoreCancelled,
                                         Consumer<E> handler) {
        Listener listener = new Listener() {};
        EventExecutor executor = (ignored, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        };
        Bukkit.getPluginManager().registerEvent(type, listener, stage.priority, executor, plugin, ignoreCancelled);
    }
}
