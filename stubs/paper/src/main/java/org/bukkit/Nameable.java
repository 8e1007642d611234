// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    void customName(Component customName);
}
