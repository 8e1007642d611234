// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import java.util.function.BiConsumer;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** A dialog button; the action gets the clicking player and the dialog's input values. */
public record DialogButton(Component label, Component tooltip, BiConsumer<Player, DialogResponseView> action) {
    public DialogButton(Component label, BiConsumer<Player, DialogResponseView> action) {
        this(label, null, action);
    }
}
