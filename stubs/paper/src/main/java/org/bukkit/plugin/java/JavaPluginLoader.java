// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.plugin.java;

import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Turns a JavaPlugin on and off; an exception thrown by onEnable disables the plugin again (as Paper does). */
public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) { this.server = server; }

    public void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || java.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), ex);
        }
    }
}
