// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.kyori.adventure.text.Component;

/** One rendered panel page; every setter changes it in place. */
public final class Panel {
    public enum Size { SMALL, LARGE }

    final String title;
    private final List<Ui.Element<?>> children = new ArrayList<>();
    private final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) {
        this.title = title;
    }

    public static Panel page(String title) {
        return new Panel(title);
    }

    /** Size and icon are accepted but not used: the chat screen has one layout. */
    public Panel size(Size size) {
        return this;
    }

    public Panel icon(Ui.Icon icon) {
        return this;
    }

    /** Appends content elements. */
    public Panel children(Ui.Element<?>... elements) {
        Collections.addAll(children, elements);
        return this;
    }

    /** Appends footer buttons, drawn on one line under the content. */
    public Panel footer(Ui.Button... buttons) {
        Collections.addAll(footer, buttons);
        return this;
    }

    void draw(Ui.Draw draw) {
        for (Ui.Element<?> child : children) child.draw(draw);
        List<Component> row = new ArrayList<>();
        for (Ui.Button button : footer) row.add(button.component(draw));
        draw.screen().row(row, Math.max(1, row.size()));
    }
}
