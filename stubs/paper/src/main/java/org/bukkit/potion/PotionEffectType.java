// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType HASTE = of("haste");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType RESISTANCE = of("resistance");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType DARKNESS = of("darkness");

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) { this.key = key; }

    /**
     * Unlike Paper's registry-backed types, each constant here carries only its minecraft key.
     */
    private static PotionEffectType of(String name) { return new PotionEffectType(new NamespacedKey("minecraft", name)) {}; }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "PotionEffectType[" + key + "]"; }
}
