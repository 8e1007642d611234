// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._coreMethods.particleHandler;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core.visual.BlockVisuals;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/** Particles and fake blocks shown to one player only. */
public class ParticleInterface {
    private final BlockVisuals visuals;

    public ParticleInterface(BrirotorCore core) {
        this.visuals = new BlockVisuals(core);
    }

    /** Spawns particles that only the viewer sees; data may be null. */
    public <T> void spawn(Player viewer, Particle particle, Location location, int count, T data) {
        if (data == null) viewer.spawnParticle(particle, location, count);
        else viewer.spawnParticle(particle, location, count, data);
    }

    public BlockVisuals visuals() {
        return visuals;
    }

    public void shutdown() {
        visuals.shutdown();
    }
}
