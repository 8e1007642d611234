// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/** Text and chunk access over Paper's Adventure API. */
public final class PlatformCompatInterface {
    PlatformCompatInterface() {}

    /** Sends legacy § text. */
    public void sendMessage(Player player, String legacyText) {
        player.sendMessage(legacyText);
    }

    public void sendMessage(Player player, Component message) {
        player.sendMessage(message);
    }

    public void sendActionBar(Player player, Component message) {
        player.sendActionBar(message);
    }

    public Locale locale(Player player) {
        return player.locale();
    }

    public void displayName(ItemMeta meta, Component name) {
        meta.displayName(name);
    }

    public void customName(Entity entity, Component name) {
        entity.customName(name);
    }

    public CompletableFuture<Chunk> getChunkAtAsync(World world, int chunkX, int chunkZ, boolean generate) {
        return world.getChunkAtAsync(chunkX, chunkZ, generate);
    }
}
