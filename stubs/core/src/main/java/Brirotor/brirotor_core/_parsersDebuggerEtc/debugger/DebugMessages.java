// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._parsersDebuggerEtc.debugger;

import Brirotor.brirotor_core.BrirotorCore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Debug log lines; static so they also work while no core is running. */
public class DebugMessages {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    DebugMessages() {}

    public static void mid(String message) {
        log(Level.INFO, message, null, LocalDateTime.now());
    }

    public static void high(String message) {
        log(Level.WARNING, message, null, LocalDateTime.now());
    }

    public static void high(String message, Throwable cause) {
        log(Level.WARNING, message, cause, LocalDateTime.now());
    }

    static void log(Level level, String message, Throwable cause, LocalDateTime at) {
        BrirotorCore core = BrirotorCore.loaded();
        Logger logger = core != null ? core.getLogger() : null;
        if (logger == null) logger = Logger.getLogger("brirotor_core");
        logger.log(level, "[Debug " + (at == null ? LocalDateTime.now() : at).format(TIME) + "] " + message, cause);
    }
}
