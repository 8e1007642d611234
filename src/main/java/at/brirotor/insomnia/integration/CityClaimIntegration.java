/*
 * Derives a sleep-quality multiplier from the kind of the top region at a player's location, using
 * the core's region registry. It also flags locations whose top region has priority 600 or higher.
 * detect always returns the region-based implementation and logs whether the city bonus is on. Any
 * runtime failure from the registry yields the neutral answer.
 */
package at.brirotor.insomnia.integration;

import Brirotor.brirotor_core.region.Region;

import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stadt-Bonus für die Schlafqualität, ermittelt über die Regionen des Cores.
 */
public interface CityClaimIntegration {

    /**
     * @return Schlafqualitäts-Multiplikator für den aktuellen Standort des Spielers.
     */
    double sleepQualityMultiplier(Player player);

    boolean available();

    /** True innerhalb hoch priorisierter Regionen. */
    default boolean protectedArea(Location location) {
        return false;
    }

    static CityClaimIntegration detect(JavaPlugin plugin, CoreBridge core, InsomniaConfig config) {
        core.mid("Core region registry enabled; city bonus=" + config.cityEnabled());
        return new Regions(config, core);
    }

    final class Regions implements CityClaimIntegration {
        static final String KIND_CITY = "city";
        static final String KIND_RENTAL = "city-plot";

        private final InsomniaConfig config;
        private final CoreBridge core;

        private Regions(InsomniaConfig config, CoreBridge core) {
            this.config = config;
            this.core = core;
        }

        @Override
        public boolean protectedArea(Location location) {
            try {
                Optional<Region> region = core.api().area().regions().top(location);
                // A region with priority exactly 600 counts as protected, while 599 does not.
                return region.isPresent() && region.get().priority() >= 600;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        @Override
        public double sleepQualityMultiplier(Player player) {
            // The city switch gates only this multiplier. protectedArea still queries regions when
            // the switch is off.
            if (!config.cityEnabled()) return 1.0D;
            String kind;
            try {
                Optional<Region> region = core.api().area().regions().top(player.getLocation());
                if (region.isEmpty()) return 1.0D;
                kind = region.get().kind();
            } catch (RuntimeException ignored) {
                return 1.0D;
            }
            // Worked case: a top region of kind "city-plot" reads rental_multiplier from config,
            // passing 1.20 as the default. Any other kind, such as a plain region, gives 1.0.
            return switch (kind) {
                case KIND_RENTAL -> config.sleepQuality("rental_multiplier", 1.20D);
                case KIND_CITY -> config.sleepQuality("city_multiplier", 1.15D);
                default -> 1.0D;
            };
        }

        @Override
        public boolean available() {
            return config.cityEnabled();
        }
    }
}
