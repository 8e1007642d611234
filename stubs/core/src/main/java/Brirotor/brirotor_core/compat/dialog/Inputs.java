// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** The dialog input kinds, and how typed words become a response. */
final class Inputs {
    private Inputs() {
    }

    // One word per input in order; a text input that comes last takes all remaining words.
    static DialogResponseView response(List<DialogInput> inputs, String[] words) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < inputs.size(); i++) {
            DialogInput input = inputs.get(i);
            String word = i < words.length ? words[i] : null;
            if (word != null && i == inputs.size() - 1 && input instanceof TextInput) {
                word = String.join(" ", Arrays.copyOfRange(words, i, words.length));
            }
            values.put(input.key(), input.value("_".equals(word) ? null : word));
        }
        return new DialogResponseView(values);
    }

    record BoolInput(String key, Component label, boolean initial) implements DialogInput {
        @Override
        public Object value(String typed) {
            if (typed == null) return initial;
            return switch (typed.toLowerCase(Locale.ROOT)) {
                case "true", "yes", "on", "1", "y", "x", "ja" -> true;
                case "false", "no", "off", "0", "n", "nein" -> false;
                default -> initial;
            };
        }

        @Override
        public Component describe() {
            return label.append(Component.text(": " + (initial ? "\u2611 yes" : "\u2610 no") + "  (yes/no)", NamedTextColor.GRAY));
        }
    }

    record TextInput(String key, Component label, String initial) implements DialogInput {
        @Override
        public Object value(String typed) {
            return typed == null ? initial : typed;
        }

        @Override
        public Component describe() {
            return label.append(Component.text(": \"" + initial + "\"  (text)", NamedTextColor.GRAY));
        }
    }

    record OptionInput(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries)
            implements SingleOptionDialogInput {
        @Override
        public Object value(String typed) {
            for (OptionEntry entry : entries) {
                if (entry.id().equalsIgnoreCase(typed == null ? "" : typed.trim())) return entry.id();
            }
            for (OptionEntry entry : entries) {
                if (entry.initial()) return entry.id();
            }
            return entries.isEmpty() ? null : entries.get(0).id();
        }

        @Override
        public Component describe() {
            Component line = label.append(Component.text(":", NamedTextColor.GRAY));
            for (OptionEntry entry : entries) {
                Component option = entry.initial() ? entry.display().colorIfAbsent(NamedTextColor.GREEN) : entry.display();
                line = line.append(Component.space()).append(option)
                        .append(Component.text("=" + entry.id() + (entry.initial() ? "*" : ""), NamedTextColor.DARK_GRAY));
            }
            return line;
        }
    }
}
