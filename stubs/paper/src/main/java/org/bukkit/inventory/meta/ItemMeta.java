// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    java.util.List<Component> lore();
    void lore(java.util.List<? extends Component> lore);
    /** Legacy § text. */
    String getDisplayName();
    void setDisplayName(String name);
    ItemMeta clone();
}
