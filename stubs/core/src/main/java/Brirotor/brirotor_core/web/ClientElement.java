// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import java.util.LinkedHashMap;
import java.util.Map;

/** A HUD element for the client mod: its id and the properties set on it, in order. */
public abstract sealed class ClientElement permits ClientElement.Bar, ClientElement.Toast {
    final String id;
    final Map<String, Object> props = new LinkedHashMap<>();

    ClientElement(String id) {
        this.id = id;
    }

    public static Bar bar(String id) {
        return new Bar(id);
    }

    public static Toast toast(Text title) {
        return new Toast(title);
    }

    /** "id key=value ..."; a countdown fills the label's {time}. */
    static String describe(String id, Map<String, Object> props) {
        StringBuilder out = new StringBuilder(id);
        String left = props.get("countdown") instanceof Countdown c ? Countdown.clock(c.endsAt() - System.currentTimeMillis()) : null;
        props.forEach((key, value) -> {
            String text = value instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue())
                    : value instanceof Countdown c ? left + "/" + Countdown.clock(c.totalMs()) : String.valueOf(value);
            if (key.equals("label") && left != null) text = text.replace("{time}", left);
            out.append(' ').append(key).append('=').append(text);
        });
        return out.toString();
    }

    public enum Anchor { TOP_RIGHT }

    /** A bar the client counts down until endsAt; printed as time left / total. */
    record Countdown(long endsAt, long totalMs) {
        static String clock(long ms) {
            long s = Math.max(0, ms) / 1000;
            return s / 60 + ":" + String.format("%02d", s % 60);
        }
    }

    public static final class Bar extends ClientElement {
        private Bar(String id) {
            super(id);
        }

        private Bar set(String key, Object value) {
            props.put(key, value);
            return this;
        }

        public Bar anchor(Anchor anchor) { return set("anchor", anchor); }
        public Bar offset(int x, int y) { return set("offset", x + "," + y); }
        public Bar order(int order) { return set("order", order); }
        public Bar stack(boolean stack) { return set("stack", stack); }
        public Bar width(int width) { return set("width", width); }
        public Bar height(int height) { return set("height", height); }
        public Bar value(double value) { return set("value", value); }
        public Bar max(double max) { return set("max", max); }
        /** Colours as "#AARRGGBB". */
        public Bar color(String argb) { return set("color", argb); }
        public Bar background(String argb) { return set("background", argb); }
        public Bar textColor(String argb) { return set("textColor", argb); }
        public Bar label(String label) { return set("label", label); }
        public Bar segments(int segments) { return set("segments", segments); }
        public Bar countdown(long remainingMs, long totalMs) {
            return set("countdown", new Countdown(System.currentTimeMillis() + remainingMs, totalMs));
        }
    }

    public static final class Toast extends ClientElement {
        public enum Style { SUCCESS, INFO, WARNING, ERROR }

        private Toast(Text title) {
            super("toast");
            props.put("title", title);
        }

        private Toast set(String key, Object value) {
            props.put(key, value);
            return this;
        }

        public Toast text(String text) { return set("text", text); }
        public Toast icon(Icon icon) { return set("icon", icon); }
        public Toast style(Style style) { return set("style", style); }
        public Toast duration(int ms) { return set("duration", ms); }
    }

    public record Text(String text, String color, boolean strong) {
        public static Text of(String text, String color) {
            return new Text(text, color, false);
        }

        public Text bold() {
            return new Text(text, color, true);
        }

        @Override
        public String toString() {
            return text + "(" + color + (strong ? ",bold)" : ")");
        }
    }

    public record Icon(String itemId) {
        public static Icon item(String itemId) {
            return new Icon(itemId);
        }

        @Override
        public String toString() {
            return "item:" + itemId;
        }
    }
}
