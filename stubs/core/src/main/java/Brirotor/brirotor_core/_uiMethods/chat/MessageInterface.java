// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.chat;

import Brirotor.brirotor_core.BrirotorCore;

/** Message helpers; only the clickable chat actions are used. */
public final class MessageInterface {
    private final ChatActionsInterface chat;

    public MessageInterface(BrirotorCore core) {
        this.chat = new ChatActionsInterface(core);
    }

    public ChatActionsInterface chat() {
        return chat;
    }
}
