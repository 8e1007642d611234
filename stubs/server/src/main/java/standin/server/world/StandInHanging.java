// Stand-in server: item frames and paintings in memory (the plugin only checks that they are there).
package standin.server.world;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;

public abstract class StandInHanging extends StandInEntity implements Hanging {
    StandInHanging(StandInWorld world, Location at, EntityType type) { super(world, at, UUID.randomUUID(), type); }

    static StandInHanging create(Class<?> clazz, StandInWorld world, Location at) {
        // Any class other than ItemFrame.class, GlowItemFrame included, makes a painting here,
        // whereas Paper spawns the kind of hanging entity that was asked for.
        return clazz == ItemFrame.class ? new Frame(world, at) : new Picture(world, at);
    }

    static final class Frame extends StandInHanging implements ItemFrame { Frame(StandInWorld w, Location l) { super(w, l, EntityType.ITEM_FRAME); } }
    static final class Picture extends StandInHanging implements Painting { Picture(StandInWorld w, Location l) { super(w, l, EntityType.PAINTING); } }
}
