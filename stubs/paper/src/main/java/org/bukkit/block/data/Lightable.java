// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    boolean isLit();
}
