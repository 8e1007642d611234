// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import Brirotor.brirotor_core.BrirotorCore;

/** api.worldGenerator(): managed worlds and their visits. */
public final class WorldGeneratorInterface {
    private final WorldsInterface worlds;

    public WorldGeneratorInterface(BrirotorCore core) {
        worlds = new WorldsInterface(core);
    }

    public WorldsInterface worlds() {
        return worlds;
    }

    /** Called by the core on disable: every visit ends and every world is released. */
    public void shutdown() {
        worlds.releaseAll();
    }
}
