// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core;

/** Admin tools; only the update checker is used. */
public class AdminInterface {
    private final UpdateChecker updates;

    public AdminInterface(BrirotorCore core) {
        this.updates = new UpdateChecker(core);
    }

    public UpdateChecker updates() {
        return updates;
    }
}
