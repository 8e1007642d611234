// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

/** The answer to an entry request; everything but OK is a refusal. */
public enum VisitResult {
    OK, ALREADY, PENDING_RECOVERY, SNAPSHOT_FAILED, COOLDOWN, BLOCKED_REGION, WRONG_TARGET, NO_WORLD, TELEPORT_FAILED;

    public boolean ok() {
        return this == OK;
    }
}
