/*
 * Bukkit entry point that hands lifecycle calls to a Mode; enabling always builds a FullMode. mode
 * is null before enable and after disable, which is why reloadRuntimeConfig and onDisable check it
 * first.
 */
package at.brirotor.insomnia;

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
        mode = new FullMode(this);
        mode.onEnable();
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
