// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A pick-one input; its value is the chosen option's id. */
public interface SingleOptionDialogInput extends DialogInput {

    record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }
}
