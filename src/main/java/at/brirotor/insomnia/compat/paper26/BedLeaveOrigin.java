package at.brirotor.insomnia.compat.paper26;

import java.util.Iterator;

/** Tells from the call stack whether a bed leave is the automatic wake-up from the player tick. */
public final class BedLeaveOrigin {
    private static final StackWalker WALKER = StackWalker.getInstance();

    private BedLeaveOrigin() {}

    /**
     * True only when the leave comes from ServerPlayer#stopSleepInBed called directly by
     * Player#tick on the current thread's stack.
     */
    public static boolean automaticDaylightWake() {
        return WALKER.walk(frames -> automatic(frames.map(f -> f.getClassName() + "#" + f.getMethodName()).iterator()));
    }

    /**
     * Frames run innermost first, so the entry after stopSleepInBed is its caller. Only the first
     * such frame is checked.
     */
    static boolean automatic(Iterator<String> frames) {
        while (frames.hasNext())
            if (frames.next().equals("net.minecraft.server.level.ServerPlayer#stopSleepInBed"))
                return frames.hasNext() && frames.next().equals("net.minecraft.world.entity.player.Player#tick");
        return false;
    }
}
