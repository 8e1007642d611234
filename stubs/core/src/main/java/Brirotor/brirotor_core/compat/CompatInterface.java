// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat;

import Brirotor.brirotor_core.BrirotorCore;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Version shims over the server API. */
public class CompatInterface {
    private final ServerCompatInterface server = new ServerCompatInterface();
    private final PlatformCompatInterface platform = new PlatformCompatInterface();
    private final GameplayCompatInterface gameplay = new GameplayCompatInterface();

    public CompatInterface(BrirotorCore core) {}

    public ServerCompatInterface server() {
        return server;
    }

    public PlatformCompatInterface platform() {
        return platform;
    }

    public GameplayCompatInterface gameplay() {
        return gameplay;
    }

    /** The first public static constant of {@code owner} named by one of {@code names} (old or new API name). */
    static <T> T constant(Class<T> owner, String... names) {
        for (String name : names) {
            try {
                Field field = owner.getField(name);
                if (Modifier.isStatic(field.getModifiers()) && owner.isInstance(field.get(null))) return owner.cast(field.get(null));
            } catch (NoSuchFieldException | IllegalAccessException absent) {
                // try the next name
            }
        }
        throw new IllegalArgumentException("No " + owner.getSimpleName() + " named " + String.join(" or ", names));
    }
}
