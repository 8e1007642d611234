/*
 * Bukkit entry point that hands lifecycle calls to a Mode: a FullMode when brirotor_core is present
 * and enabled (FullMode refuses a core older than MIN_CORE_VERSION), otherwise a LiteMode. The
 * choice asks only the plugin manager, so no Core class is loaded when Core is missing. mode is
 * null before enable and after disable, which is why reloadRuntimeConfig and onDisable check it
 * first.
 */
package at.brirotor.insomnia;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class BrirotorInsomniaPlugin extends JavaPlugin {

    static final String MIN_CORE_VERSION = "0.84.0";

    private Mode mode;

    interface Mode {
        void onEnable();
        void onDisable();
        default void reloadRuntimeConfig() {
        }
    }

    @Override
    public void onEnable() {
        mode = coreReady() ? new FullMode(this) : new LiteMode(this);
        mode.onEnable();
    }

    /** Whether brirotor_core is present and enabled; FullMode itself refuses a too-old one. */
    private boolean coreReady() {
        Plugin core = getServer().getPluginManager().getPlugin("brirotor_core");
        return core != null && core.isEnabled();
    }

    public void reloadRuntimeConfig() {
        if (mode != null) {
            mode.reloadRuntimeConfig();
        }
    }

    @Override
    public void onDisable() {
        if (mode != null) {
            mode.onDisable();
        }
        // Cleared so a reload call after shutdown does nothing.
        mode = null;
    }
}
