/*
 * Decides whether a player can be shown a dialog: false when the server has no dialogs, otherwise
 * true unless the Floodgate API, found once by reflection, reports the player as a Floodgate
 * player. The lookup result is cached in static fields after the first call, and an absent API or
 * any failed reflective step makes the player count as supported.
 */
package at.brirotor.insomnia.sleep;

import Brirotor.brirotor_core.compat.ServerCompatInterface;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Dialog support check that excludes Floodgate players; a failed lookup counts as supported. */
public final class DialogSupport {

    private static Object FLOODGATE;
    private static Method IS_FLOODGATE_PLAYER;
    private static boolean resolved;

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set before the lookup so that a failed lookup is not retried on later calls.
        resolved = true;
        Object api = null;
        Method check = null;
        try {
            Class<?> type = Class.forName(
                    "org.geysermc.floodgate.api.FloodgateApi", false, DialogSupport.class.getClassLoader());
            api = type.getMethod("getInstance").invoke(null);
            check = type.getMethod("isFloodgatePlayer", UUID.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            api = null;
            check = null;
        }
        FLOODGATE = api;
        IS_FLOODGATE_PLAYER = check;
    }

    private DialogSupport() {
    }

    public static boolean supported(ServerCompatInterface server, Player player) {
        if (!server.hasDialogs()) {
            return false;
        }
        resolve();
        if (FLOODGATE == null || IS_FLOODGATE_PLAYER == null) {
            return true;
        }
        try {
            // A null or non-Boolean result counts as not Floodgate, so the player is supported.
            return !Boolean.TRUE.equals(IS_FLOODGATE_PLAYER.invoke(FLOODGATE, player.getUniqueId()));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return true;
        }
    }
}
