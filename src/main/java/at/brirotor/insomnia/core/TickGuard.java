/*
 * Runs each tick step inside a guard that turns a RuntimeException or LinkageError into a false
 * return. It logs such a failure at most once per quiet period for each step name, and any other
 * throwable propagates.
 */
package at.brirotor.insomnia.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Runs tick steps and logs a failing step at most once per quiet period. */
public final class TickGuard {
    private final Consumer<String> log;
    private final long quietMillis;
    private final Map<String, Long> lastLogged = new HashMap<>();

    public TickGuard(Consumer<String> log, long quietMillis) {
        this.log = log;
        this.quietMillis = quietMillis;
    }

    public boolean run(String step, long now, Runnable action) {
        try {
            action.run();
            return true;
        } catch (RuntimeException | LinkageError failure) {
            Long last = lastLogged.get(step);
            // Example: with quietMillis 60000, failures at now 0, 30000 and 60000 are logged at 0
            // and 60000 only; now must use the same unit as quietMillis.
            if (last == null || now - last >= quietMillis) {
                lastLogged.put(step, now);
                log.accept("Runtime tick step '" + step + "' failed: " + failure.getClass().getSimpleName()
                        + ": " + failure.getMessage());
            }
            return false;
        }
    }
}
