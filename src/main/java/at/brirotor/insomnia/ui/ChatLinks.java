/*
 * Sends a player a chat line built from a legacy-formatted string; players with the insomnia.use
 * permission also get a clickable menu link keyed to the fatigue panel.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.chat.ChatActionsInterface;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class ChatLinks {
    public static final String MENU_KEY = "brirotorinsomnia:" + FatiguePanel.NAME;

    private ChatLinks() {
    }

    public static void withMenu(API api, Player player, String legacy, String label) {
        // Without the permission the link is left off, and the plain text is still sent.
        if (!player.hasPermission("insomnia.use")) {
            api.compat().platform().sendMessage(player, legacy);
            return;
        }
        Actions.withMenu(api, player, legacy, label);
    }

    private static final class Actions {
        static void withMenu(API api, Player player, String legacy, String label) {
            ChatActionsInterface chat = api.message().chat();
            // The text, a space and the menu link go out as one message.
            api.compat().platform().sendMessage(player, chat.text(legacy).append(Component.space())
                    .append(chat.menu(label, MENU_KEY)));
        }
    }
}
