// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.schedule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A plugin's named set of main-thread tasks (delays in ticks); close() cancels them all. */
public class TaskGroup {
    private final Plugin plugin;
    private final String name;
    private final Set<BukkitTask> tasks = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    TaskGroup(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Runs the task on the main thread: right away when called on it, else on the next tick. */
    public void now(Runnable task) {
        requireOpen();
        if (Bukkit.isPrimaryThread()) task.run();
        else schedule(body -> Bukkit.getScheduler().runTask(plugin, body), task, true);
    }

    /** Runs the task once after the delay; ignored once the group is closed. */
    public BukkitTask later(long delayTicks, Runnable task) {
        if (closed || !plugin.isEnabled()) return null;
        return schedule(body -> Bukkit.getScheduler().runTaskLater(plugin, body, delayTicks), task, true);
    }

    public BukkitTask timer(long delayTicks, long periodTicks, Runnable task) {
        requireOpen();
        return schedule(body -> Bukkit.getScheduler().runTaskTimer(plugin, body, delayTicks, periodTicks), task, false);
    }

    public void close() {
        closed = true;
        for (BukkitTask task : tasks) task.cancel();
        tasks.clear();
    }

    boolean closed() {
        return closed;
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Task group " + plugin.getName() + "/" + name + " is closed");
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled");
    }

    // One-shot tasks leave the set once they have run.
    private BukkitTask schedule(Function<Runnable, BukkitTask> scheduler, Runnable task, boolean once) {
        AtomicReference<BukkitTask> self = new AtomicReference<>();
        Runnable body = !once ? task : () -> {
            try {
                task.run();
            } finally {
                BukkitTask done = self.get();
                if (done != null) tasks.remove(done);
            }
        };
        BukkitTask scheduled = scheduler.apply(body);
        self.set(scheduled);
        tasks.add(scheduled);
        if (closed) close(); // closed while scheduling from another thread
        return scheduled;
    }
}
