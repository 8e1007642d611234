// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.schedule;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;

/** Hands out named task groups; closes those still open when the core shuts down. */
public class TaskService {
    private final List<TaskGroup> groups = new CopyOnWriteArrayList<>();

    public TaskService(BrirotorCore core) {}

    public TaskGroup of(Plugin plugin, String name) {
        groups.removeIf(TaskGroup::closed);
        TaskGroup group = new TaskGroup(plugin, name);
        groups.add(group);
        return group;
    }

    public void shutdown() {
        groups.forEach(TaskGroup::close);
        groups.clear();
    }
}
