// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.playermenu;

/** Values of the per-target player menu. */
public final class PlayerMenu {
    private PlayerMenu() {
    }

    /** What happens to the menu after an entry's click: KEEP shows it again. */
    public enum Result { KEEP }

    /** How an entry was clicked; chat has only one kind of click. */
    public enum Click { LEFT }
}
