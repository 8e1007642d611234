// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

public interface WorldBorder {
    void setSize(double newSize);
    void setCenter(double x, double z);
}
