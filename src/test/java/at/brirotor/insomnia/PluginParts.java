package at.brirotor.insomnia;

import java.lang.reflect.Field;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Test access to the running plugin's services (FullMode fields) and to the world's entities. */
public final class PluginParts {
    private PluginParts() {}

    /** A FullMode field of the booted plugin, e.g. "effectBudget", "microsleep", "mobs". */
    @SuppressWarnings("unchecked")
    public static <T> T of(ServerHarness h, String field) {
        return (T) read(read(h.server.getPluginManager().getPlugin("BrirotorInsomnia"), "mode"), field);
    }

    private static Object read(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Entities of that class in the player's world. */
    public static <T extends Entity> List<T> around(Player player, Class<T> type) {
        return player.getWorld().getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A condition that may read the database. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the server run in tenths of a second until done holds or the seconds are up; returns done. */
    public static boolean waitFor(ServerHarness h, double seconds, Condition done) {
        for (double waited = 0; !holds(done); waited += 0.1) {
            if (waited >= seconds) return false;
            h.waitSeconds(0.1);
        }
        return true;
    }

    private static boolean holds(Condition done) {
        try {
            return done.holds();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the player (console verb look) towards the point. */
    public static void lookAt(ServerHarness h, Player player, double x, double y, double z) {
        var eye = player.getEyeLocation();
        double dx = x - eye.getX(), dy = y - eye.getY(), dz = z - eye.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        h.actions.look(player.getName(), yaw, pitch);
    }
}
