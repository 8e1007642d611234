// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** One web request of a player (from the link token): handed to snapshots and routes. */
public final class WebRequest {
    private final Plugin core;
    private final UUID playerId;
    private final String language;

    WebRequest(Plugin core, UUID playerId, String language) {
        this.core = core;
        this.playerId = playerId;
        this.language = language;
    }

    public UUID playerId() { return playerId; }

    public String language() { return language; }

    /** Runs the task on the server thread and returns its result (web requests run on other threads). */
    public <T> T sync(Supplier<T> task) {
        if (Bukkit.isPrimaryThread()) return task.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(core, () -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", stop);
        } catch (ExecutionException failure) {
            throw failure.getCause() instanceof RuntimeException r ? r : new IllegalStateException(failure.getCause());
        } catch (TimeoutException busy) {
            throw new IllegalStateException("Server thread did not answer", busy);
        }
    }
}
