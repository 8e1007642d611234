// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core;

import org.bukkit.plugin.Plugin;

/** Update checks: the stand-in has no network, so it only logs what it was asked. */
public class UpdateChecker {
    private final BrirotorCore core;

    public UpdateChecker(BrirotorCore core) {
        this.core = core;
    }

    public void spigot(Plugin plugin, int resourceId) {
        core.getLogger().info("Update check for " + plugin.getName() + " " + plugin.getDescription().getVersion()
                + " (Spigot resource " + resourceId + ") skipped: the stand-in core checks no updates");
    }
}
