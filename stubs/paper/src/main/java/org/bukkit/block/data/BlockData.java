// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    /** The block state string, e.g. "minecraft:red_bed[facing=north,occupied=false,part=head]". */
    String getAsString();
    BlockData clone();
}
