// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();
    void customName(Component customName);
    String getCustomName();
    void setCustomName(String name);
}
