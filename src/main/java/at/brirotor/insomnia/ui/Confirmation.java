/*
 * Opens a yes/no dialog through the core dialog service and wraps the confirm callback so the
 * eligibility predicate is tested again when the choice is made. The cancel callback is passed
 * through without a check, and the same predicate is also handed to the dialog itself.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.API;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Shared confirmation frame for admin actions that change a player's state. */
public final class Confirmation {

    /**
     * No instances; callers use only the static open method.
     */
    private Confirmation() {
    }

    /**
     * Opens a yes/no dialog. Eligibility is checked again when the choice is made, so a
     * viewer who loses access cannot use stale UI.
     */
    public static void open(Plugin plugin, API api, Messages texts, Player viewer,
                            String question, Predicate<Player> eligible,
                            Consumer<Player> confirm, Consumer<Player> cancel) {
        api.dialogs().confirm(plugin, viewer, texts.ref("qol.confirm"), question,
                () -> {
                    // A failed check skips the confirm callback silently, with no message and no
                    // reopened screen.
                    if (!eligible.test(viewer)) {
                        return;
                    }
                    confirm.accept(viewer);
                },
                () -> cancel.accept(viewer),
                eligible);
    }
}
