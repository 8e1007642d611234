/*
 * Works out a sleep quality factor for the player's current spot. It starts from the configured
 * base and multiplies in factors for roof cover, light level, nearby monsters, storm exposure, the
 * city and blood moon integrations, and bedroom comfort. The result is clamped to the configured
 * min and max. Because every factor is a multiplier, their order does not change the result. When
 * sleep quality is disabled, only the clamped base is returned.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.integration.BloodMoonIntegration;
import at.brirotor.insomnia.integration.CityClaimIntegration;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;

public final class SleepQualityService {

    private final InsomniaConfig config;
    private final CityClaimIntegration city;
    private final BloodMoonIntegration bloodMoon;

    public SleepQualityService(InsomniaConfig config, CityClaimIntegration city,
                               BloodMoonIntegration bloodMoon) {
        this.config = config;
        this.city = city;
        this.bloodMoon = bloodMoon;
    }

    public double calculate(Player player) {
        Location location = player.getLocation();
        World world = location.getWorld();
        double quality = config.sleepQuality("base", 1.0);
        double min = config.sleepQuality("min", 0.25);
        double max = config.sleepQuality("max", 2.0);
        if (!config.sleepQualityEnabled()) return Math.max(min, Math.min(max, quality));

        int highestY = world.getHighestBlockYAt(location);
        // A roof needs the highest block to be more than one above the player's block; with the
        // player at Y 64, a highest block at 66 counts as a roof and one at 65 does not.
        boolean roof = highestY > location.getBlockY() + 1;
        quality *= roof ? config.sleepQuality("roof_multiplier", 1.1)
                : config.sleepQuality("exposed_multiplier", 0.85);

        int light = location.getBlock().getLightLevel();
        // Light levels from 8 to 11 leave quality unchanged.
        if (light <= 7) quality *= config.sleepQuality("low_light_multiplier", 1.05);
        else if (light >= 12) quality *= config.sleepQuality("bright_light_multiplier", 0.9);

        // The search box reaches 8 blocks horizontally and 4 vertically in each direction from the
        // location.
        boolean monsterNearby = !world.getNearbyEntities(location, 8, 4, 8,
                entity -> entity instanceof Monster).isEmpty();
        if (monsterNearby) quality *= config.sleepQuality("monster_nearby_multiplier", 0.7);

        // Storms lower quality only for exposed sleepers, so a roof cancels this penalty.
        if (world.hasStorm() && !roof) {
            quality *= config.sleepQuality("storm_exposed_multiplier", 0.75);
        }

        quality *= city.sleepQualityMultiplier(player);
        quality *= bloodMoon.sleepQualityMultiplier(player);

        // Bedroom comfort, scanned live around the sleeper.
        if (config.cozyEnabled() && !config.denied(InsomniaFlags.Key.REST_BONUS, player)) {
            quality *= comfort(location).multiplier(config.cozyPerFurnishing());
        }
        // With the defaults and the integration and comfort factors at 1, a roof, light 5 and a
        // nearby monster give 1.0 × 1.1 × 1.05 × 0.7 ≈ 0.81, which is inside the range 0.25 to
        // 2.0.
        return Math.max(min, Math.min(max, quality));
    }

    /** Scans the bedroom around the location within the configured cozy radius. */
    public BedroomComfort.Result comfort(Location location) {
        // The configured radius is rounded to whole blocks, so 4.4 scans 4 and 4.5 scans 5.
        return BedroomComfort.scan(location, (int) Math.round(config.sleepQuality("cozy_radius", 4.0)));
    }
}
