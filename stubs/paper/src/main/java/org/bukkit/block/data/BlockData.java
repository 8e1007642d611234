// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
    /** The block state string, e.g. "minecraft:red_bed[facing=north,occupied=false,part=head]". */
    String getAsString();
}
