/*
 * Tells whether a TimeSkipEvent was a night skip by calling getSkipReason reflectively and
 * comparing the reason's enum name; the Method is cached after the first successful lookup.
 */
package at.brirotor.insomnia.sleep;

import java.lang.reflect.Method;

import org.bukkit.event.world.TimeSkipEvent;

// Reflective lookup of the time skip reason's enum name.
public final class SkipReasons {

    private static volatile Method getter;

    private SkipReasons() {
    }

    public static boolean isNightSkip(TimeSkipEvent event) {
        return "NIGHT_SKIP".equals(name(event));
    }

    static String name(TimeSkipEvent event) {
        try {
            Method m = getter;
            if (m == null) {
                getter = m = event.getClass().getMethod("getSkipReason");
            }
            Object reason = m.invoke(event);
            return reason instanceof Enum<?> e ? e.name() : String.valueOf(reason);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any lookup or invocation failure yields an empty name, so isNightSkip returns false.
            return "";
        }
    }
}
