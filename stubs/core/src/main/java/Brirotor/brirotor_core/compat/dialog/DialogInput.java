// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * A dialog input. On the chat screen the player types the values after the button's number
 * (one word each, in input order; a text input that comes last takes the rest; "_" keeps a value).
 */
public interface DialogInput {
    String key();

    /** The value a typed word gives; null keeps the initial value. */
    Object value(String typed);

    /** The input as a screen line. */
    Component describe();

    static BoolBuilder bool(String key, Component label) {
        return new BoolBuilder(key, label);
    }

    static TextBuilder text(String key, Component label) {
        return new TextBuilder(key, label);
    }

    static SingleOptionBuilder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionBuilder(key, label, entries);
    }

    final class BoolBuilder {
        private final String key;
        private final Component label;
        private boolean initial;

        BoolBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public BoolBuilder initial(boolean initial) {
            this.initial = initial;
            return this;
        }

        public DialogInput build() {
            return new Inputs.BoolInput(key, label, initial);
        }
    }

    final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";

        TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextBuilder initial(String initial) {
            this.initial = initial == null ? "" : initial;
            return this;
        }

        public DialogInput build() {
            return new Inputs.TextInput(key, label, initial);
        }
    }

    final class SingleOptionBuilder {
        private final String key;
        private final Component label;
        private final List<SingleOptionDialogInput.OptionEntry> entries;

        SingleOptionBuilder(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        public DialogInput build() {
            return new Inputs.OptionInput(key, label, entries);
        }
    }
}
