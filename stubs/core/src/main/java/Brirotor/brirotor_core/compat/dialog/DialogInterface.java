// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core._uiMethods.menu.CoreCommand;
import Brirotor.brirotor_core._uiMethods.menu.Screen;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Dialogs, drawn as chat screens (this server has no native dialogs): the title, the body lines,
 * the inputs and the numbered buttons. A click runs the button's action with the typed input
 * values, only while the request's valid check still holds; then the dialog closes (its buttons
 * expire) unless the action opened another screen.
 */
public final class DialogInterface {
    private final BrirotorCore core;

    public DialogInterface(BrirotorCore core) {
        this.core = core;
    }

    public void open(Plugin plugin, Player player, DialogRequest request) {
        CoreCommand command = core.api().gui().command();
        Screen screen = new Screen(command, player, request.title());
        for (DialogBody body : request.body()) screen.line(body.message());
        List<DialogInput> inputs = request.inputs() == null ? List.of() : request.inputs();
        for (DialogInput input : inputs) screen.line(input.describe());
        if (!inputs.isEmpty()) {
            screen.line(Component.text("Type the values after a button, in this order: "
                    + String.join(" ", inputs.stream().map(DialogInput::key).toList()) + "  (_ keeps one)", NamedTextColor.DARK_GRAY));
        }
        List<Component> buttons = new ArrayList<>();
        for (DialogButton button : request.buttons()) {
            buttons.add(screen.button(button.label(), button.tooltip(), (clicker, words) -> {
                if (!valid(request.valid(), clicker)) {
                    clicker.sendMessage("\u00a7cThis dialog is no longer valid.");
                    return;
                }
                long shown = command.generation(clicker);
                button.action().accept(clicker, Inputs.response(inputs, words));
                // Like a native dialog, the click closes it unless the action opened another screen.
                if (command.generation(clicker) == shown) command.newScreen(clicker);
            }));
        }
        if (request.closeLabel() != null) {
            buttons.add(screen.button(Screen.legacy(request.closeLabel()).colorIfAbsent(NamedTextColor.GRAY), null, (clicker, words) -> {
                command.newScreen(clicker);
                if (request.onClose() != null) request.onClose().run();
            }));
        }
        screen.row(buttons, request.columns()).send();
    }

    /** A yes/no dialog; the answers run only while valid holds. */
    public void confirm(Plugin plugin, Player viewer, String titleRef, String question, Runnable onConfirm,
                        Runnable onCancel, Predicate<Player> valid) {
        open(plugin, viewer, new DialogRequest(Screen.legacy(core.api().lang().resolve(titleRef, viewer)),
                List.of(DialogBody.plainMessage(Screen.legacy(question), 300)), List.of(),
                List.of(new DialogButton(Component.text("\u2714 Yes", NamedTextColor.GREEN), (p, r) -> onConfirm.run()),
                        new DialogButton(Component.text("\u2718 No", NamedTextColor.RED), (p, r) -> onCancel.run())),
                valid, null, null, 2));
    }

    private static boolean valid(Predicate<Player> valid, Player player) {
        return valid == null || valid.test(player);
    }
}
