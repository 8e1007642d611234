// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Plugins, permissions and event dispatch. An event reaches the handlers registered for its class and for every
 * super-class that has a handler list (a PlayerMoveEvent handler sees a PlayerTeleportEvent), in priority order.
 */
public final class SimplePluginManager implements PluginManager {
    private static final Map<Class<?>, List<HandlerList>> LISTS_BY_EVENT = new ConcurrentHashMap<>();
    private final Server server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookupNames = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    public SimplePluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    /** Host plumbing: adds a plugin the host has created (in load order). */
    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
        lookupNames.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    @Override
    public Plugin getPlugin(String name) { return lookupNames.get(name.replace(' ', '_').toLowerCase(Locale.ROOT)); }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (Permission perm : plugin.getDescription().getPermissions()) {
            if (getPermission(perm.getName()) == null) addPermission(perm);
        }
        loader.enablePlugin(plugin);
    }

    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        for (int i = reversed.size() - 1; i >= 0; i--) disablePlugin(reversed.get(i));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        loader.disablePlugin(plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made here; Paper throws IllegalStateException when a synchronous
        // event is fired off the main thread.
        for (RegisteredListener registration : listenersFor(event)) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    private static RegisteredListener[] listenersFor(Event event) {
        List<HandlerList> lists = new ArrayList<>();
        lists.add(event.getHandlers());
        // Unlike Paper, which calls only the listeners of event.getHandlers(), this also merges
        // the lists declared by the event's super-classes, so their handlers see sub-class events
        // too.
        for (HandlerList list : LISTS_BY_EVENT.computeIfAbsent(event.getClass(), SimplePluginManager::handlerListsOf)) {
            if (!lists.contains(list)) lists.add(list);
        }
        if (lists.size() == 1) return lists.get(0).getRegisteredListeners();
        List<RegisteredListener> all = new ArrayList<>();
        for (HandlerList list : lists) all.addAll(Arrays.asList(list.getRegisteredListeners()));
        all.sort(Comparator.comparingInt(r -> r.getPriority().getSlot()));
        return all.toArray(new RegisteredListener[0]);
    }

    private static List<HandlerList> handlerListsOf(Class<?> eventClass) {
        List<HandlerList> lists = new ArrayList<>();
        for (Class<?> k = eventClass; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
            HandlerList list = declaredHandlerList(k);
            if (list != null && !lists.contains(list)) lists.add(list);
        }
        return lists;
    }

    private static HandlerList declaredHandlerList(Class<?> k) {
        try {
            Method method = k.getDeclaredMethod("getHandlerList");
            // A non-static getHandlerList is passed over here and the search goes on to the
            // super-class; Bukkit invokes it anyway and the failure ends in
            // IllegalPluginAccessException.
            if (!Modifier.isStatic(method.getModifiers())) return null;
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalPluginAccessException("Error while getting the handler list of " + k.getName() + ": " + e);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getDeclaredMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString()
                        + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            registerEvent(eventClass, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    /** The executor only sees instances of {@code event} (a shared super-class list holds sub-class handlers). */
    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        EventExecutor filtered = (target, e) -> {
            if (event.isInstance(e)) executor.execute(target, e);
        };
        registrationList(event).register(new RegisteredListener(listener, filtered, priority, plugin, ignoreCancelled));
    }

    private static HandlerList registrationList(Class<?> event) {
        for (Class<?> k = event; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
            HandlerList list = declaredHandlerList(k);
            if (list != null) return list;
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + event.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        // The permission is only stored; unlike Bukkit, no default permission sets are computed
        // from it.
        if (permissions.putIfAbsent(name, perm) != null)
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
    }
}
