// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

/** Handler stages in run order, each on its own Bukkit priority. */
public enum EventStage {
    /** cancel decisions */
    PROTECT(EventPriority.LOW),
    /** changes to the event */
    ADJUST(EventPriority.NORMAL),
    /** acting on the (still uncancelled) event */
    ACT(EventPriority.HIGH),
    /** last word, may still cancel or clear */
    FINISH(EventPriority.HIGHEST),
    /** read only, after everything */
    OBSERVE(EventPriority.MONITOR);

    final EventPriority priority;

    EventStage(EventPriority priority) {
        this.priority = priority;
    }
}
