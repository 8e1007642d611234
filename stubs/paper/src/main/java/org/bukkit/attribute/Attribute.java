// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH, ATTACK_DAMAGE;

    @Override public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }
}
