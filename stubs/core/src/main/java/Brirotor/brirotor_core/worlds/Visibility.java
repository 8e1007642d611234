// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

/** Whether a managed world is listed to players; NONE keeps it unlisted (the stand-in core has no world list). */
public enum Visibility {
    NONE
}
