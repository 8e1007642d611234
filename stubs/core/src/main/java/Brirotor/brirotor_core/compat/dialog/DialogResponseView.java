// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import java.util.Map;

/** The input values of a dialog at the moment a button was clicked. */
public final class DialogResponseView {
    private final Map<String, Object> values;

    DialogResponseView(Map<String, Object> values) {
        this.values = values;
    }

    /** A text input's value, or a single-option input's chosen option id; null otherwise. */
    public String getText(String key) {
        return values.get(key) instanceof String text ? text : null;
    }

    /** A bool input's value; null otherwise. */
    public Boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean bool ? bool : null;
    }
}
