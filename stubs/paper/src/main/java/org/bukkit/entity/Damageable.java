// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);
    void damage(double amount, Entity source);
    double getHealth();
    /** @throws IllegalArgumentException outside 0..max health */
    void setHealth(double health);
    double getAbsorptionAmount();
    @Deprecated double getMaxHealth();
}
