// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._coreMethods.eventRegulator;

import Brirotor.brirotor_core.BrirotorCore;

/** Owns the one shared {@link EventStages}. */
public class EventRegulator {
    private final EventStages stages = new EventStages();

    public EventRegulator(BrirotorCore core) {}

    public EventStages stages() {
        return stages;
    }
}
