// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * A dialog: title, body, inputs, buttons (laid out columns to a row), a validity check run on
 * every click, and the close button (closeLabel, legacy text) that runs onClose.
 */
public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs, List<DialogButton> buttons,
                            Predicate<Player> valid, Runnable onClose, String closeLabel, int columns) {
}
