/*
 * Bukkit entry point that hands lifecycle calls to a Mode: a FullMode when brirotor_core is enabled
 * in MIN_CORE_VERSION or newer, otherwise a LiteMode. The choice asks only the plugin manager, so no
 * Core class is loaded when Core is missing. mode is null before enable and after disable, which is
 * why reloadRuntimeConfig and onDisable check it first.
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

    /** Whether brirotor_core is enabled in MIN_CORE_VERSION or newer, compared number by number. */
    private boolean coreReady() {
        Plugin core = getServer().getPluginManager().getPlugin("brirotor_core");
        if (core == null || !core.isEnabled()) return false;
        // "0.85.1-SNAPSHOT" gives 0, 85, 1; missing parts count as 0.
        String[] have = core.getDescription().getVersion().replaceFirst("^\\D+", "").split("\\D+");
        String[] need = MIN_CORE_VERSION.split("\\.");
        for (int i = 0; i < need.length; i++) {
            long part = i < have.length && !have[i].isEmpty() ? Long.parseLong(have[i]) : 0;
            if (part != Long.parseLong(need[i])) return part > Long.parseLong(need[i]);
        }
        return true;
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
