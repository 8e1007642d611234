// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** One body line of a dialog. */
public record DialogBody(Component message, int width) {
    public static DialogBody plainMessage(Component message, int width) {
        return new DialogBody(message, width);
    }
}
