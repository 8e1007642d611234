// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    /** Every registered label (also "prefix:label" and aliases) with its command; changes act on the map. */
    Map<String, Command> getKnownCommands();
}
