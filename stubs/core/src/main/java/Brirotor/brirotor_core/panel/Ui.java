// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core._uiMethods.menu.Screen;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Panel building blocks; all are mutable and chainable. Texts are legacy \u00a7 strings. */
public final class Ui {
    private Ui() {
    }

    public enum TextStyle { MUTED, WARN, OK }

    @FunctionalInterface
    public interface ClickHandler {
        Result onClick(Click click);
    }

    /** A button click; refresh() redraws the panel afterwards. */
    public static final class Click {
        private boolean refresh;

        public void refresh() {
            refresh = true;
        }
    }

    public static final class Icon {
        private Icon() {
        }
    }

    public static Icon item(Material material) {
        return new Icon();
    }

    public static Text text(String text) {
        return new Text(text);
    }

    public static Box col() {
        return new Box();
    }

    public static Tabs tabs(String id) {
        return new Tabs().id(id);
    }

    public static Button button(String id) {
        return new Button().id(id);
    }

    public static KeyValue kv() {
        return new KeyValue();
    }

    public static Progress progress(double value, double max) {
        return new Progress(value, max);
    }

    public abstract static class Element<T extends Element<T>> {
        String id;

        @SuppressWarnings("unchecked")
        public T id(String id) {
            this.id = id;
            return (T) this;
        }

        abstract void draw(Draw draw);
    }

    public static final class Text extends Element<Text> {
        private final String text;
        private TextStyle style;

        private Text(String text) {
            this.text = text;
        }

        public Text style(TextStyle style) {
            this.style = style;
            return this;
        }

        @Override
        void draw(Draw draw) {
            Component line = Screen.legacy(text);
            if (style != null) {
                line = line.colorIfAbsent(switch (style) {
                    case MUTED -> NamedTextColor.GRAY;
                    case WARN -> NamedTextColor.GOLD;
                    case OK -> NamedTextColor.GREEN;
                });
            }
            draw.screen().line(line);
        }
    }

    /** A column of elements, drawn one under the other. */
    public static final class Box extends Element<Box> {
        private final List<Element<?>> children = new ArrayList<>();

        /** Accepted but not used: the chat screen has no gaps. */
        public Box gap(int gap) {
            return this;
        }

        public Box children(Element<?>... elements) {
            Collections.addAll(children, elements);
            return this;
        }

        public Box child(Element<?> element) {
            children.add(element);
            return this;
        }

        @Override
        void draw(Draw draw) {
            for (Element<?> child : children) child.draw(draw);
        }
    }

    /** Tabs: a row of tab buttons, then the chosen tab's content (the first one until a switch). */
    public static final class Tabs extends Element<Tabs> {
        private record Tab(String id, String label, Element<?> content) { }

        private final List<Tab> tabs = new ArrayList<>();

        public Tabs tab(String id, String label, Element<?> content) {
            tabs.add(new Tab(id, label, content));
            return this;
        }

        @Override
        void draw(Draw draw) {
            if (tabs.isEmpty()) return;
            String key = id == null ? "tabs" : id;
            Tab active = tabs.stream().filter(tab -> tab.id().equals(draw.tabs().get(key))).findFirst().orElse(tabs.get(0));
            List<Component> row = new ArrayList<>();
            for (Tab tab : tabs) {
                Component label = Screen.legacy(tab.label());
                row.add(tab == active
                        ? Component.text("\u00bb ", NamedTextColor.GOLD).append(label.decorate(TextDecoration.BOLD))
                                .append(Component.text(" \u00ab", NamedTextColor.GOLD))
                        : draw.screen().button(label, null, (player, words) -> {
                            draw.tabs().put(key, tab.id());
                            draw.redraw().accept(player, words);
                        }));
            }
            draw.screen().row(row, row.size());
            active.content().draw(draw);
        }
    }

    public static final class Button extends Element<Button> {
        private String label;
        private ClickHandler onClick;
        private boolean ghost;
        private String settingsKey;

        public Button label(String label) {
            this.label = label;
            return this;
        }

        public Button onClick(ClickHandler onClick) {
            this.onClick = onClick;
            return this;
        }

        /** A quiet (grey) button. */
        public Button ghost() {
            ghost = true;
            return this;
        }

        /** Clicking opens that settings section. */
        public Button openSettings(String settingsKey) {
            this.settingsKey = settingsKey;
            return this;
        }

        Component component(Draw draw) {
            Component text = Screen.legacy(label == null ? id : label);
            return draw.screen().button(ghost ? text.colorIfAbsent(NamedTextColor.GRAY) : text, null,
                    (player, words) -> draw.click().accept(player, clicker -> run(draw, clicker)));
        }

        // Runs the click; true when the panel should be redrawn.
        private boolean run(Draw draw, Player player) {
            if (settingsKey != null) {
                if (!draw.core().api().settings().openSection(player, settingsKey)) {
                    player.sendMessage("\u00a7cThat settings section is not available to you.");
                }
                return false;
            }
            if (onClick == null) return false;
            Click click = new Click();
            onClick.onClick(click);
            return click.refresh;
        }

        @Override
        void draw(Draw draw) {
            draw.screen().line(component(draw));
        }
    }

    public static final class KeyValue extends Element<KeyValue> {
        private final List<String[]> rows = new ArrayList<>();

        public KeyValue row(String label, String value) {
            rows.add(new String[] {label, value});
            return this;
        }

        @Override
        void draw(Draw draw) {
            for (String[] row : rows) {
                draw.screen().line(Screen.legacy(row[0]).colorIfAbsent(NamedTextColor.GRAY)
                        .append(Component.text(": ", NamedTextColor.GRAY)).append(Screen.legacy(row[1])));
            }
        }
    }

    /** A bar of ten cells, split into segments when asked, with a label in front. */
    public static final class Progress extends Element<Progress> {
        private final double value;
        private final double max;
        private String color;
        private int segments;
        private String label;

        private Progress(double value, double max) {
            this.value = value;
            this.max = max;
        }

        /** "#RRGGBB" or "#AARRGGBB". */
        public Progress color(String color) {
            this.color = color;
            return this;
        }

        public Progress segments(int segments) {
            this.segments = segments;
            return this;
        }

        public Progress label(String label) {
            this.label = label;
            return this;
        }

        @Override
        void draw(Draw draw) {
            int filled = (int) Math.round(10 * (max > 0 ? Math.clamp(value / max, 0.0, 1.0) : 0));
            int group = segments > 1 ? Math.max(1, 10 / segments) : 10;
            StringBuilder full = new StringBuilder();
            StringBuilder empty = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                StringBuilder cell = i < filled ? full : empty;
                if (i > 0 && i % group == 0) cell.append(' ');
                cell.append(i < filled ? '\u2588' : '\u2591');
            }
            TextColor tint = color == null || color.length() < 7 ? null
                    : TextColor.fromHexString("#" + color.substring(color.length() - 6));
            Component line = label == null ? Component.empty() : Screen.legacy(label).append(Component.space());
            draw.screen().line(line.append(Component.text(full.toString(), tint == null ? NamedTextColor.WHITE : tint))
                    .append(Component.text(empty.toString(), NamedTextColor.DARK_GRAY)));
        }
    }

    /** The drawing of one panel: its screen, the viewer's chosen tabs, how to redraw and run clicks. */
    record Draw(BrirotorCore core, Screen screen, Map<String, String> tabs, BiConsumer<Player, String[]> redraw,
                BiConsumer<Player, Predicate<Player>> click) {
    }
}
