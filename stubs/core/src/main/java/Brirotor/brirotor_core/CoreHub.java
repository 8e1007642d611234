// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core;

import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderService;
import Brirotor.brirotor_core._coreMethods.dataBaseHandler.DataBaseInterface;
import Brirotor.brirotor_core._coreMethods.dataBaseHandler.DataBaseService;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventRegulator;
import Brirotor.brirotor_core._coreMethods.nbtHandler.NbtInterface;
import Brirotor.brirotor_core._coreMethods.particleHandler.ParticleInterface;
import Brirotor.brirotor_core._parsersDebuggerEtc.debugger.Debugger;
import Brirotor.brirotor_core._uiMethods.chat.MessageInterface;
import Brirotor.brirotor_core._uiMethods.menu.GuiInterface;
import Brirotor.brirotor_core._uiMethods.settings.SettingsInterface;
import Brirotor.brirotor_core.commands.CommandRegistry;
import Brirotor.brirotor_core.compat.CompatInterface;
import Brirotor.brirotor_core.compat.dialog.DialogInterface;
import Brirotor.brirotor_core.lang.LangService;
import Brirotor.brirotor_core.loot.LootInterface;
import Brirotor.brirotor_core.region.AreaInterface;
import Brirotor.brirotor_core.schedule.TaskService;
import Brirotor.brirotor_core.storage.DataInterface;
import Brirotor.brirotor_core.web.WebInterface;
import Brirotor.brirotor_core.web.WebService;
import Brirotor.brirotor_core.worlds.WorldGeneratorInterface;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** Creates each service once, on first use, and shuts them down in reverse order. */
final class CoreHub implements API {
    private final BrirotorCore core;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private boolean closed;

    CoreHub(BrirotorCore core) {
        this.core = core;
    }

    // Not computeIfAbsent: a service constructor may reach other services through core.api().
    private synchronized <T> T get(Class<T> key, Function<BrirotorCore, ? extends T> make) {
        if (closed) throw new IllegalStateException("brirotor_core is disabled");
        Object service = services.get(key);
        if (service == null) {
            service = make.apply(core);
            services.put(key, service);
        }
        return key.cast(service);
    }

    /** Calls {@code shutdown()} on every created service that has one, newest first. */
    void shutdown() {
        List<Object> created;
        synchronized (this) {
            closed = true;
            created = new ArrayList<>(services.values());
            services.clear();
        }
        for (int i = created.size() - 1; i >= 0; i--) {
            Object service = created.get(i);
            try {
                service.getClass().getMethod("shutdown").invoke(service);
            } catch (NoSuchMethodException none) {
                // this service holds nothing to close
            } catch (InvocationTargetException | IllegalAccessException | RuntimeException failure) {
                Throwable cause = failure instanceof InvocationTargetException t ? t.getCause() : failure;
                core.getLogger().log(Level.WARNING, "Shutdown of " + service.getClass().getSimpleName() + " failed", cause);
            }
        }
    }

    @Override public AdminInterface admin() { return get(AdminInterface.class, AdminInterface::new); }
    @Override public TaskService tasks() { return get(TaskService.class, TaskService::new); }
    @Override public CompatInterface compat() { return get(CompatInterface.class, CompatInterface::new); }
    @Override public LangService lang() { return get(LangService.class, LangService::new); }
    @Override public DataInterface data() { return get(DataInterface.class, DataInterface::new); }
    @Override public Debugger debug() { return get(Debugger.class, Debugger::new); }
    @Override public NbtInterface nbt() { return get(NbtInterface.class, NbtInterface::new); }
    @Override public ParticleInterface particle() { return get(ParticleInterface.class, ParticleInterface::new); }
    @Override public EventRegulator priority() { return get(EventRegulator.class, EventRegulator::new); }
    @Override public CommandRegistry command() { return get(CommandRegistry.class, CommandRegistry::new); }
    @Override public PlaceholderInterface placeholders() { return get(PlaceholderInterface.class, PlaceholderService::new); }
    @Override public AreaInterface area() { return get(AreaInterface.class, AreaInterface::new); }
    @Override public LootInterface loot() { return get(LootInterface.class, LootInterface::new); }
    @Override public DataBaseInterface database() { return get(DataBaseInterface.class, DataBaseService::new); }
    @Override public SettingsInterface settings() { return get(SettingsInterface.class, SettingsInterface::new); }
    @Override public GuiInterface gui() { return get(GuiInterface.class, GuiInterface::new); }
    @Override public DialogInterface dialogs() { return get(DialogInterface.class, DialogInterface::new); }
    @Override public MessageInterface message() { return get(MessageInterface.class, MessageInterface::new); }
    @Override public WebInterface web() { return get(WebInterface.class, WebService::new); }
    @Override public WorldGeneratorInterface worldGenerator() { return get(WorldGeneratorInterface.class, WorldGeneratorInterface::new); }

    @Override
    public void registerTutorial(Plugin plugin) {
        core.getLogger().info("Tutorial registered for " + plugin.getName() + " (the stand-in core shows no tutorial)");
    }
}
