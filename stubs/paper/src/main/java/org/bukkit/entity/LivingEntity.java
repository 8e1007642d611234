// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    double getEyeHeight();
    Location getEyeLocation();
    Player getKiller();
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean isGliding();
    boolean isSwimming();
    boolean getCanPickupItems();
    void setCanPickupItems(boolean pickup);
    boolean isCollidable();
    void setCollidable(boolean collidable);
    boolean getRemoveWhenFarAway();
    void setRemoveWhenFarAway(boolean remove);
}
