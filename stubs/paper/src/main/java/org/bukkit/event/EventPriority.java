// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR;

    public int getSlot() { return ordinal(); }
}
