// Stand-in server: mobs in memory (a target; one small class per mob type so instanceof works as in Paper).
package standin.server.world;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Husk;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Stray;
import org.bukkit.entity.Vindicator;
import org.bukkit.entity.Witch;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Zombie;

public abstract class StandInMob extends StandInLivingEntity implements Mob {
    private LivingEntity target;

    protected StandInMob(StandInWorld world, Location at, EntityType type, double maxHealth, double attack) {
        super(world, at, UUID.randomUUID(), type, maxHealth, attack);
    }

    static boolean spawnable(EntityType type) { return Mob.class.isAssignableFrom(type.getEntityClass()); }

    static StandInMob create(EntityType type, StandInWorld w, Location at) {
        return switch (type) {
            case ZOMBIE -> new ZombieImpl(w, at);
            case HUSK -> new HuskImpl(w, at);
            case SKELETON -> new SkeletonImpl(w, at);
            case STRAY -> new StrayImpl(w, at);
            case WITHER_SKELETON -> new WitherSkeletonImpl(w, at);
            case SPIDER -> new SpiderImpl(w, at);
            case CREEPER -> new CreeperImpl(w, at);
            case VINDICATOR -> new VindicatorImpl(w, at);
            case WITCH -> new WitchImpl(w, at);
            case ENDERMAN -> new EndermanImpl(w, at);
            // Any other mob type, a cow for one, throws here, though Paper can spawn every mob
            // type.
            default -> throw new IllegalArgumentException("Not a mob: " + type);
        };
    }

    /** A target that died or left counts as none. */
    @Override public LivingEntity getTarget() {
        if (target != null && !target.isValid()) target = null;
        return target;
    }

    @Override public void setTarget(LivingEntity target) { this.target = target; }

    static final class ZombieImpl extends StandInMob implements Zombie { ZombieImpl(StandInWorld w, Location l) { super(w, l, EntityType.ZOMBIE, 20, 3); } }
    static final class HuskImpl extends StandInMob implements Husk { HuskImpl(StandInWorld w, Location l) { super(w, l, EntityType.HUSK, 20, 3); } }
    static final class SkeletonImpl extends StandInMob implements Skeleton { SkeletonImpl(StandInWorld w, Location l) { super(w, l, EntityType.SKELETON, 20, 2); } }
    static final class StrayImpl extends StandInMob implements Stray { StrayImpl(StandInWorld w, Location l) { super(w, l, EntityType.STRAY, 20, 2); } }
    static final class WitherSkeletonImpl extends StandInMob implements WitherSkeleton { WitherSkeletonImpl(StandInWorld w, Location l) { super(w, l, EntityType.WITHER_SKELETON, 20, 4); } }
    static final class SpiderImpl extends StandInMob implements Spider { SpiderImpl(StandInWorld w, Location l) { super(w, l, EntityType.SPIDER, 16, 2); } }
    static final class CreeperImpl extends StandInMob implements Creeper { CreeperImpl(StandInWorld w, Location l) { super(w, l, EntityType.CREEPER, 20, 2); } }
    static final class VindicatorImpl extends StandInMob implements Vindicator { VindicatorImpl(StandInWorld w, Location l) { super(w, l, EntityType.VINDICATOR, 24, 5); } }
    static final class WitchImpl extends StandInMob implements Witch { WitchImpl(StandInWorld w, Location l) { super(w, l, EntityType.WITCH, 26, 2); } }
    static final class EndermanImpl extends StandInMob implements Enderman { EndermanImpl(StandInWorld w, Location l) { super(w, l, EntityType.ENDERMAN, 40, 7); } }
}
