// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Extends only WorldInfo, unlike Paper's World, which is also Keyed, an audience and a persistent
 * data holder.
 */
public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(Location location);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    boolean isChunkLoaded(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    void removePluginChunkTickets(Plugin plugin);

    List<Entity> getEntities();
    List<Player> getPlayers();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Entity getEntity(UUID uuid);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);
    <T extends Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) throws IllegalArgumentException;
    Item dropItemNaturally(Location location, ItemStack item);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    long getTime();
    void setTime(long time);
    long getFullTime();
    void setFullTime(long time);
    boolean hasStorm();
    void setStorm(boolean hasStorm);
    void setWeatherDuration(int duration);
    boolean isThundering();
    void setThundering(boolean thundering);
    void setThunderDuration(int duration);

    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    void setDifficulty(Difficulty difficulty);
    WorldBorder getWorldBorder();
    void setAutoSave(boolean value);

    /**
     * Bukkit's Environment also has THE_END and CUSTOM; here only NORMAL and NETHER exist.
     */
    enum Environment { NORMAL, NETHER }
}
