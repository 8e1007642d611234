// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(Player.class), ARMOR_STAND(ArmorStand.class), ITEM(Item.class), ARROW(Arrow.class),
    ITEM_FRAME(ItemFrame.class), PAINTING(Painting.class),
    ZOMBIE(Zombie.class), HUSK(Husk.class), SKELETON(Skeleton.class), STRAY(Stray.class),
    WITHER_SKELETON(WitherSkeleton.class), SPIDER(Spider.class), CREEPER(Creeper.class),
    VINDICATOR(Vindicator.class), WITCH(Witch.class), ENDERMAN(Enderman.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) { this.clazz = clazz; }

    /**
     * Every constant here has a class, unlike Bukkit's UNKNOWN, whose class is null.
     */
    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(clazz); }
    @Override public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }
}
