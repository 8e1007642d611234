// Stand-in server: turns what Paper would draw on a client into plain console text.
package standin.server.world;

import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Screen {
    private static final Pattern LEGACY = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private Screen() {}

    /** Plain text; a part with a run_command click becomes "[text](command)". */
    public static String render(Component component) {
        StringBuilder sb = new StringBuilder();
        render(component, sb);
        return sb.toString();
    }

    private static void render(Component c, StringBuilder sb) {
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            sb.append('[').append(PlainTextComponentSerializer.plainText().serialize(c)).append("](").append(click.value()).append(')');
            return;
        }
        sb.append(c instanceof TextComponent t ? t.content() : PlainTextComponentSerializer.plainText().serialize(c.children(java.util.List.of())));
        for (Component child : c.children()) render(child, sb);
    }

    /** Legacy § text without its colour and format codes. */
    public static String strip(String legacy) { return legacy == null ? "null" : LEGACY.matcher(legacy).replaceAll(""); }
}
