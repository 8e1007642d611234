/*
 * Finds the blood-moon plugin's public service by class name at runtime, with no compile-time
 * reference to it, and wraps that service behind this interface. detect builds a reflective
 * adapter only when the class, its service registration and its three methods are all found. In
 * every other case it returns the no-op fallback, which answers false and 1.0. Each adapter call
 * checks the config switch first, so turning blood moon off yields neutral values even when the
 * service is present.
 */
package at.brirotor.insomnia.integration;

import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;

import java.lang.reflect.Method;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Blutmond ist optionale Integration. Insomnia darf ohne das Plugin sauber laufen.
 */
public interface BloodMoonIntegration {

    boolean isBloodMoon(World world);

    double sleepQualityMultiplier(Player player);

    double insomniaSpawnMultiplier(Player player);

    boolean available();

    static BloodMoonIntegration detect(JavaPlugin plugin, CoreBridge core, InsomniaConfig config) {
        try {
            // When the blood-moon plugin is absent, this throws ClassNotFoundException, which
            // reaches the catch and produces the no-op fallback.
            Class<?> api = Class.forName("at.brirotor.bloodmoon.api.BloodMoonApi");
            RegisteredServiceProvider<?> registration = plugin.getServer().getServicesManager().getRegistration(api);
            if (registration == null || registration.getProvider() == null) {
                return new NoOpBloodMoonIntegration();
            }
            Object provider = registration.getProvider();
            Method isBloodMoon = api.getMethod("isBloodMoon", World.class);
            Method sleep = api.getMethod("sleepQualityMultiplier", Player.class);
            Method spawn = api.getMethod("insomniaSpawnMultiplier", Player.class);
            // Only the log line depends on the switch. The reflective adapter is returned either
            // way and checks the switch again on every call.
            if (config.bloodMoonEnabled()) {
                core.mid("BloodMoon integration enabled through public service API");
            }
            return new Reflective(provider, isBloodMoon, sleep, spawn, config);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return new NoOpBloodMoonIntegration();
        }
    }

    final class Reflective implements BloodMoonIntegration {
        private final Object provider;
        private final Method active;
        private final Method sleep;
        private final Method spawn;
        private final InsomniaConfig config;

        private Reflective(Object provider, Method active, Method sleep, Method spawn, InsomniaConfig config) {
            this.provider = provider;
            this.active = active;
            this.sleep = sleep;
            this.spawn = spawn;
            this.config = config;
        }

        @Override
        public boolean isBloodMoon(World world) {
            if (!config.bloodMoonEnabled()) return false;
            try {
                // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of
                // throwing.
                return Boolean.TRUE.equals(active.invoke(provider, world));
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }

        @Override
        public double sleepQualityMultiplier(Player player) {
            if (!config.bloodMoonEnabled()) return 1.0D;
            try {
                Object value = sleep.invoke(provider, player);
                // Any Number type is accepted, so an Integer 2 becomes 2.0. A non-numeric result
                // falls back to 1.0 through the catch.
                return ((Number) value).doubleValue();
            } catch (ReflectiveOperationException | ClassCastException ignored) {
                return 1.0D;
            }
        }

        @Override
        public double insomniaSpawnMultiplier(Player player) {
            if (!config.bloodMoonEnabled()) return 1.0D;
            try {
                Object value = spawn.invoke(provider, player);
                return ((Number) value).doubleValue();
            } catch (ReflectiveOperationException | ClassCastException ignored) {
                return 1.0D;
            }
        }

        @Override
        public boolean available() {
            // Availability comes from the config switch alone, because the service had to be found
            // already for this adapter to exist.
            return config.bloodMoonEnabled();
        }
    }
}
