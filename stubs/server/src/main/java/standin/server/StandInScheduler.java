// Stand-in server (host): the scheduler. Sync tasks run on the main thread when their tick comes; async ones
// are handed to a thread pool when due (at once when the delay is 0).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps sync tasks and delayed tasks in one pending list, counted in heartbeat ticks. Each
 * heartbeat runs the due sync tasks on the calling thread, ordered by due tick and then by id, and
 * hands the due async tasks to a daemon thread pool.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn Scheduler Async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    StandInScheduler(Logger logger) { this.logger = logger; }

    /** One tick on the main thread: runs the sync tasks due now (in order of due tick, then creation). */
    void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : pending) if (task.nextRun <= currentTick) due.add(task);
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (Task task : due) {
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else pending.remove(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else async.execute(task);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        if (plugin == null || runnable == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, period < 0 ? 0 : Math.max(1, period));
        synchronized (this) {
            task.nextRun = currentTick + Math.max(0, delay);
            if (!sync && delay <= 0 && period < 0) {
                async.execute(task);
                return task;
            }
            pending.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, true); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(pending)) if (task.owner.equals(plugin)) task.cancel();
    }

    /** Drops every pending task and waits up to the given time for running async tasks. */
    void shutdown(long waitMillis) {
        synchronized (this) {
            for (Task task : pending) task.cancelled = true;
            pending.clear();
        }
        async.shutdown();
        try {
            async.awaitTermination(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", ex);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                pending.remove(this);
            }
        }
    }
}
