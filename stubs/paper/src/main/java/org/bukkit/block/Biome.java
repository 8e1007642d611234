// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.block;

public enum Biome { MEADOW, DARK_FOREST, STONY_PEAKS, FLOWER_FOREST, DRIPSTONE_CAVES }
