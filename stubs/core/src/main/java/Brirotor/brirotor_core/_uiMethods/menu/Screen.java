// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;

/**
 * One screen (dialog, panel, menu, settings) drawn as a single chat message: a title line, text
 * lines and numbered buttons, numbered in the order they appear. Creating a screen expires the
 * buttons of the player's previous one.
 */
public final class Screen {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private final CoreCommand command;
    private final Player player;
    private final List<Component> lines = new ArrayList<>();
    private int buttons;

    public Screen(CoreCommand command, Player player, Component title) {
        this.command = command;
        this.player = player;
        command.newScreen(player);
        lines.add(Component.text("\u2501\u2501 ", NamedTextColor.DARK_GRAY)
                .append(title.colorIfAbsent(NamedTextColor.GOLD))
                .append(Component.text(" \u2501\u2501", NamedTextColor.DARK_GRAY)));
    }

    /** Legacy \u00a7 text as a component (null gives an empty one). */
    public static Component legacy(String text) {
        return LEGACY.deserialize(text == null ? "" : text);
    }

    public Screen line(Component line) {
        lines.add(line);
        return this;
    }

    /** The next numbered button; the action gets the clicking player and the typed words. */
    public Component button(Component label, Component hover, BiConsumer<Player, String[]> action) {
        Component button = Component.text("[" + ++buttons + "] ", NamedTextColor.GOLD).append(label)
                .clickEvent(ClickEvent.runCommand("/core click " + command.bind(player, action)));
        return hover == null ? button : button.hoverEvent(HoverEvent.showText(hover));
    }

    /** Lays the parts out, columns to a line. */
    public Screen row(List<Component> parts, int columns) {
        int step = Math.max(1, columns);
        for (int i = 0; i < parts.size(); i += step) {
            lines.add(Component.join(JoinConfiguration.separator(Component.text("   ")),
                    parts.subList(i, Math.min(parts.size(), i + step))));
        }
        return this;
    }

    public void send() {
        player.sendMessage(Component.join(JoinConfiguration.newlines(), lines));
    }
}
