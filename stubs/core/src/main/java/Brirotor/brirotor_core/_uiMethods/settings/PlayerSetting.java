// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.settings;

import Brirotor.brirotor_core._uiMethods.menu.Screen;
import Brirotor.brirotor_core.lang.LangService;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.function.BiConsumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.entity.Player;

/**
 * One editable value of a settings screen: a player preference, a config-backed setting or a
 * config editor entry. Drawn as one line: toggles flip, numbers step (clamped to min..max and
 * snapped to step) or take a typed value, choices pick an option, texts take typed words.
 */
public final class PlayerSetting {
    enum Kind { TOGGLE, NUMBER, INTEGER, CHOICE, TEXT }

    final Kind kind;
    final String key;
    final String labelRef;
    final String descRef;
    final Map<String, String> options;
    final double min;
    final double max;
    final double step;
    final Object def;

    PlayerSetting(Kind kind, String key, String labelRef, String descRef, Map<String, String> options,
                  double min, double max, double step, Object def) {
        this.kind = kind;
        this.key = key;
        this.labelRef = labelRef;
        this.descRef = descRef;
        this.options = options;
        this.min = min;
        this.max = max;
        this.step = step;
        this.def = def;
    }

    static PlayerSetting of(Kind kind, String key, String labelRef, String descRef, Object def) {
        return new PlayerSetting(kind, key, labelRef, descRef, null, Double.NaN, Double.NaN, Double.NaN, def);
    }

    /** Draws the line; a change hands the clicking player and the new value to set. */
    void row(Screen screen, Component label, Component hover, Object value, LangService lang, Player viewer,
             BiConsumer<Player, Object> set) {
        Component name = hover == null ? label : label.hoverEvent(HoverEvent.showText(hover));
        switch (kind) {
            case TOGGLE -> {
                boolean on = value instanceof Boolean bool ? bool : Boolean.parseBoolean(String.valueOf(value));
                screen.line(screen.button(Component.text(on ? "\u2714 " : "\u2718 ", on ? NamedTextColor.GREEN : NamedTextColor.RED)
                        .append(name), null, (player, words) -> set.accept(player, !on)));
            }
            case CHOICE -> {
                Component line = name.append(Component.text(":"));
                for (Map.Entry<String, String> option : options.entrySet()) {
                    Component shown = Screen.legacy(lang.resolve(option.getValue(), viewer));
                    line = line.append(Component.space()).append(option.getKey().equals(String.valueOf(value))
                            ? Component.text("\u00bb ", NamedTextColor.GREEN).append(shown.decorate(TextDecoration.BOLD))
                            : screen.button(shown, null, (player, words) -> set.accept(player, option.getKey())));
                }
                screen.line(line);
            }
            case NUMBER, INTEGER -> {
                double current = value instanceof Number number ? number.doubleValue() : parse(String.valueOf(value), 0);
                Component line = name.append(Component.text(": " + format(current) + " ", NamedTextColor.AQUA));
                if (step > 0) {
                    line = line.append(screen.button(Component.text("\u2212"), null, (player, words) -> set.accept(player, snap(current - step))))
                            .append(Component.space())
                            .append(screen.button(Component.text("+"), null, (player, words) -> set.accept(player, snap(current + step))))
                            .append(Component.space());
                }
                screen.line(line.append(screen.button(Component.text("set"), Component.text("Type the value after the button"),
                        (player, words) -> {
                            double typed = words.length == 0 ? Double.NaN : parse(words[0].replace(',', '.'), Double.NaN);
                            if (Double.isNaN(typed)) {
                                player.sendMessage("\u00a7cType a number after the button.");
                            } else {
                                set.accept(player, snap(typed));
                            }
                        })));
            }
            case TEXT -> screen.line(name.append(Component.text(": \"" + value + "\" ", NamedTextColor.AQUA))
                    .append(screen.button(Component.text("set"), Component.text("Type the text after the button"), (player, words) -> {
                        if (words.length == 0) {
                            player.sendMessage("\u00a7cType the text after the button.");
                        } else {
                            set.accept(player, String.join(" ", words));
                        }
                    })));
        }
    }

    // Snaps to the step grid from min, rounds off float noise, clamps; INTEGER gives an int (or long).
    Object snap(double value) {
        double v = value;
        if (step > 0) {
            double base = Double.isNaN(min) ? 0 : min;
            v = base + Math.round((v - base) / step) * step;
            int scale = Math.max(BigDecimal.valueOf(step).stripTrailingZeros().scale(),
                    Double.isNaN(min) ? 0 : BigDecimal.valueOf(min).stripTrailingZeros().scale());
            v = BigDecimal.valueOf(v).setScale(Math.max(0, scale), RoundingMode.HALF_UP).doubleValue();
        }
        if (!Double.isNaN(min)) v = Math.max(min, v);
        if (!Double.isNaN(max)) v = Math.min(max, v);
        if (kind != Kind.INTEGER) return v;
        long whole = Math.round(v);
        return whole == (int) whole ? (Object) (int) whole : (Object) whole;
    }

    static String format(double value) {
        return Double.isFinite(value) ? BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    static double parse(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException notANumber) {
            return fallback;
        }
    }
}
