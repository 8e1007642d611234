// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

/** Why a visit ended. */
public enum ExitReason {
    PLUGIN, COMMAND, TOOL, QUIT
}
