// Stand-in server: an arrow (the plugin's projectile) in memory.
package standin.server.world;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.projectiles.ProjectileSource;

public final class StandInArrow extends StandInEntity implements Arrow {
    private ProjectileSource shooter;

    StandInArrow(StandInWorld world, Location at) { super(world, at, UUID.randomUUID(), EntityType.ARROW); }

    /**
     * Always null here; Bukkit reports the arrow's shooter.
     */
    @Override public ProjectileSource getShooter() { return shooter; }
}
