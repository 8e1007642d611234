/*
 * Fallback used when the blood-moon service cannot be found: it never reports a blood moon, keeps
 * both multipliers at 1.0 and reports itself unavailable.
 */
package at.brirotor.insomnia.integration;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Fallback, wenn Blutmond nicht installiert/erreichbar ist. */
public final class NoOpBloodMoonIntegration implements BloodMoonIntegration {

    @Override
    public boolean isBloodMoon(World world) {
        return false;
    }

    @Override
    public double sleepQualityMultiplier(Player player) {
        return 1.0D;
    }

    @Override
    public double insomniaSpawnMultiplier(Player player) {
        return 1.0D;
    }

    @Override
    public boolean available() {
        return false;
    }
}
