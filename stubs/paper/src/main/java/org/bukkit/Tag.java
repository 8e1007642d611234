// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    boolean isTagged(T item);

    Tag<Material> BEDS = new Tag<>() {
        private final Set<Material> beds = EnumSet.noneOf(Material.class);
        { for (Material m : Material.values()) if (m.name().endsWith("_BED")) beds.add(m); }
        @Override public boolean isTagged(Material item) { return beds.contains(item); }
        @Override public NamespacedKey getKey() { return new NamespacedKey("minecraft", "beds"); }
    };
}
