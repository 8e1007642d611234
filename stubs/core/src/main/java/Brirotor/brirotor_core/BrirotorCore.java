// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core;

import org.bukkit.plugin.java.JavaPlugin;

/** The core plugin: builds the service hub on enable and closes it on disable. */
public final class BrirotorCore extends JavaPlugin {
    private static volatile BrirotorCore loaded;
    private static volatile BrirotorCore running;
    private volatile CoreHub hub;

    public BrirotorCore() {
        loaded = this;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        hub = new CoreHub(this);
        running = this;
        getLogger().info("Core " + getDescription().getVersion() + " ready");
    }

    @Override
    public void onDisable() {
        running = null;
        CoreHub closing = hub;
        hub = null;
        if (closing != null) closing.shutdown();
    }

    /** The service hub; null while the core is not enabled. */
    public API api() {
        return hub;
    }

    /** The enabled core, or null. */
    static BrirotorCore running() {
        BrirotorCore core = running;
        return core != null && core.isEnabled() ? core : null;
    }

    /** The constructed core instance (enabled or not), or null. */
    public static BrirotorCore loaded() {
        return loaded;
    }
}
