// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    Location getEyeLocation();
    Player getKiller();
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    boolean isGliding();
    boolean isSwimming();
    void setCanPickupItems(boolean pickup);
    void setCollidable(boolean collidable);
    void setRemoveWhenFarAway(boolean remove);
}
