// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.chat;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core._uiMethods.menu.Screen;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import org.bukkit.entity.Player;

/**
 * Clickable chat parts. A button runs its callback for whoever clicks it ("/core click <token>");
 * its token stays valid after newer messages, so older messages keep their captured state.
 * Links run "/core menu <key>" and "/core settings <key>", which a player may also type.
 */
public final class ChatActionsInterface {
    private final BrirotorCore core;

    ChatActionsInterface(BrirotorCore core) {
        this.core = core;
    }

    /** Legacy \u00a7 text as a component. */
    public Component text(String legacy) {
        return Screen.legacy(legacy);
    }

    public Component button(String label, String hover, Consumer<Player> onClick) {
        String token = core.api().gui().command().bind((player, words) -> onClick.accept(player));
        return link(label, hover, "/core click " + token);
    }

    /** A link that opens a settings section, e.g. "plugin:sleep". */
    public Component settings(String label, String settingsKey) {
        return link(core.api().lang().resolve(label, null), null, "/core settings " + settingsKey);
    }

    /** A link that opens a menu entry or panel by its key ("namespace:id"). */
    public Component menu(String label, String menuKey) {
        return link(core.api().lang().resolve(label, null), null, "/core menu " + menuKey);
    }

    private static Component link(String label, String hover, String command) {
        Component link = Screen.legacy(label).clickEvent(ClickEvent.runCommand(command));
        return hover == null ? link : link.hoverEvent(HoverEvent.showText(Screen.legacy(hover)));
    }
}
