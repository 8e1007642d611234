/*
 * Forwards plugin calls to the injected API object. Debug messages gain a fixed plugin prefix and
 * the current time. NBT reads return null, and writes do nothing, for a null item or entity
 * without reaching the API; particle requests pass through unchecked.
 */
package at.brirotor.insomnia.core;

import Brirotor.brirotor_core.API;

import java.time.LocalDateTime;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Thin wrapper around the Brirotor_Core API for debug output, NBT access and particles. */
public final class CoreBridge {
    private final API api;

    public CoreBridge(API api) {
        // A null API fails here, at construction, rather than on first use.
        this.api = Objects.requireNonNull(api, "api");
    }

    public API api() {
        return api;
    }

    public void mid(String message) {
        api.debug().mid("[BrirotorInsomnia] " + message, LocalDateTime.now());
    }

    public void high(String message) {
        api.debug().high("[BrirotorInsomnia] " + message, LocalDateTime.now());
    }

    public String getNbt(ItemStack item, String key) {
        return item == null ? null : api.nbt().getNBT(item, key);
    }

    public void setNbt(Entity entity, String key, String value) {
        if (entity != null) api.nbt().setNBT(entity, key, value);
    }

    public String getNbt(Entity entity, String key) {
        return entity == null ? null : api.nbt().getNBT(entity, key);
    }

    public <T> void particle(Player viewer, Particle particle, Location location, int count, T data) {
        api.particle().spawn(viewer, particle, location, count, data);
    }
}
