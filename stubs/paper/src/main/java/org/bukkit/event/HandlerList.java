// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners registered for one event class, kept sorted by priority (stable). */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }

    public synchronized void register(RegisteredListener listener) {
        if (listeners.contains(listener))
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(Plugin plugin) { if (listeners.removeIf(l -> l.getPlugin().equals(plugin))) bake(); }

    /**
     * Rebuilds the sorted array on every call. Bukkit's bake instead returns at once while its
     * array is still valid, and getRegisteredListeners rebuilds the array lazily after a change.
     */
    public synchronized void bake() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
        baked = sorted.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() { return baked; }
}
