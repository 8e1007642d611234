// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** A world the core created for a plugin from a WorldSpec; world() is null once released. */
public final class ManagedWorld {
    final Plugin owner;
    volatile WorldSpec spec;
    volatile World world;

    ManagedWorld(Plugin owner, WorldSpec spec, World world) {
        this.owner = owner;
        this.spec = spec;
        this.world = world;
    }

    public World world() {
        return world;
    }
}
