// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

public enum FluidCollisionMode { NEVER }
