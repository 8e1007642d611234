// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._parsersDebuggerEtc.debugger;

import Brirotor.brirotor_core.BrirotorCore;
import java.time.LocalDateTime;
import java.util.logging.Level;

/** Leveled debug output to the server log: mid = INFO, high = WARNING. */
public class Debugger {
    private final DebugMessages messages = new DebugMessages();

    public Debugger(BrirotorCore core) {}

    public void mid(String message, LocalDateTime at) {
        DebugMessages.log(Level.INFO, message, null, at);
    }

    public void high(String message, LocalDateTime at) {
        DebugMessages.log(Level.WARNING, message, null, at);
    }

    public DebugMessages messages() {
        return messages;
    }
}
