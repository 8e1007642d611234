// Stand-in server: living entities in memory (health, attributes, potion effects, damage and death).
package standin.server.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Attribute values are their base values (no modifiers); damage is not reduced by armour. */
public abstract class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Map<Attribute, Instance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected double health;
    private double absorption;
    protected boolean dead;
    protected Player killer;
    private boolean canPickupItems, collidable = true, removeWhenFarAway;

    protected StandInLivingEntity(StandInWorld world, Location location, UUID id, EntityType type, double maxHealth, double attackDamage) {
        super(world, location, id, type);
        attributes.put(Attribute.MAX_HEALTH, new Instance(Attribute.MAX_HEALTH, maxHealth));
        if (attackDamage > 0) attributes.put(Attribute.ATTACK_DAMAGE, new Instance(Attribute.ATTACK_DAMAGE, attackDamage));
        health = maxHealth;
    }

    @Override void tick() {
        synchronized (effects) {
            // Durations only count down here; effects do nothing each tick, while in vanilla
            // poison deals damage and regeneration heals.
            effects.replaceAll((t, e) -> e.isInfinite() ? e : e.withDuration(e.getDuration() - 1));
            effects.values().removeIf(e -> !e.isInfinite() && e.getDuration() <= 0);
        }
    }

    // ---- health and damage

    @Override public double getHealth() { return health; }

    @Override public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + getMaxHealth());
        health = value;
        if (value == 0 && !dead) die(null);
    }

    @Override public double getAbsorptionAmount() { return absorption; }
    @Override @Deprecated public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }
    @Override public void damage(double amount) { damage(amount, null); }

    /** Fires EntityDamageEvent (CUSTOM) or EntityDamageByEntityEvent (ENTITY_ATTACK); absorption is used up first. */
    @Override public void damage(double amount, Entity source) {
        hurt(source == null ? EntityDamageEvent.DamageCause.CUSTOM : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount, source);
    }

    /** Host plumbing: damage with a cause (KILL and VOID get through invulnerability, as in vanilla); false when none was dealt. */
    public boolean hurt(EntityDamageEvent.DamageCause cause, double amount, Entity source) {
        boolean bypass = cause == EntityDamageEvent.DamageCause.KILL || cause == EntityDamageEvent.DamageCause.VOID;
        // No hurt cooldown is kept here, while in vanilla a hit during the invulnerable ticks
        // after the last one deals only the amount above that hit.
        if (dead || !isValid() || immune() && !bypass) return false;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(source, this, cause, amount);
        if (StandInWorld.fire(event).isCancelled()) return false;
        double left = Math.max(0, event.getFinalDamage());
        double absorbed = Math.min(absorption, left);
        absorption -= absorbed;
        health = Math.max(0, health - (left - absorbed));
        if (health == 0) die(source instanceof Player p ? p : null);
        return true;
    }

    protected boolean immune() { return isInvulnerable(); }

    /** Fires EntityDeathEvent; a cancelled death leaves the entity alive at 1 health, otherwise drops fall and it is removed. */
    protected void die(Player by) {
        killer = by;
        // Drops start empty and experience at 0 here, while in the server the event carries the
        // mob's loot and experience.
        EntityDeathEvent event = StandInWorld.fire(new EntityDeathEvent(this, new ArrayList<>(), 0));
        if (event.isCancelled()) { health = Math.min(1, getMaxHealth()); return; }
        dead = true;
        dropAll(event.getDrops());
        remove();
    }

    protected void dropAll(List<ItemStack> drops) {
        for (ItemStack drop : drops) if (drop != null && !drop.isEmpty()) world.dropItemNaturally(getLocation(), drop);
    }

    @Override public boolean isDead() { return dead || super.isDead(); }
    @Override public Player getKiller() { return killer; }

    // ---- attributes

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    final class Instance implements AttributeInstance {
        private final Attribute attribute;
        private double base;

        Instance(Attribute attribute, double value) { this.attribute = attribute; this.base = value; }

        @Override public double getBaseValue() { return base; }
        @Override public double getValue() { return base; }

        @Override public void setBaseValue(double value) {
            base = value;
            if (attribute == Attribute.MAX_HEALTH && health > value) health = value;
        }
    }

    // ---- potion effects (durations count down in world ticks; -1 is infinite)

    /** Vanilla rule: replaces a weaker effect, or the same amplifier with a shorter time. */
    @Override public boolean addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            PotionEffect old = effects.get(effect.getType());
            boolean replace = old == null || effect.getAmplifier() > old.getAmplifier()
                    || effect.getAmplifier() == old.getAmplifier() && !old.isInfinite()
                    && (effect.isInfinite() || effect.getDuration() > old.getDuration());
            if (replace) effects.put(effect.getType(), effect);
            return replace;
        }
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { synchronized (effects) { return effects.containsKey(type); } }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { synchronized (effects) { return effects.get(type); } }
    @Override public void removePotionEffect(PotionEffectType type) { synchronized (effects) { effects.remove(type); } }
    public Collection<PotionEffect> getActivePotionEffects() { synchronized (effects) { return new ArrayList<>(effects.values()); } }

    // ---- body

    public double getEyeHeight() { return 1.74; }
    /**
     * Eye height is fixed at 1.74 for every type here, while in the server it depends on the
     * entity type and pose, for example 1.62 for a standing player.
     */
    @Override public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    @Override public boolean isGliding() { return false; }
    @Override public boolean isSwimming() { return false; }
    @Override public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    @Override public void setCollidable(boolean value) { collidable = value; }
    @Override public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
}
