// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import java.util.Locale;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Adventure output (sendMessage(Component), sendActionBar, showTitle...) comes from Audience via CommandSender. */
public interface Player extends HumanEntity, OfflinePlayer {
    Locale locale();
    boolean isSprinting();
    boolean isSleepingIgnored();
    void setSleepingIgnored(boolean isSleeping);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    Entity getSpectatorTarget();
    /** @throws IllegalStateException when the player is not in spectator mode */
    void setSpectatorTarget(Entity entity);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    int getTotalExperience();
    void setTotalExperience(int exp);

    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);

    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    void stopSound(String sound, SoundCategory category);
    void spawnParticle(Particle particle, Location location, int count);
    <T> void spawnParticle(Particle particle, Location location, int count, T data);
    /** Re-sends the command tree to the client; nothing to do in the stand-in. */
    void updateCommands();
    void sendBlockChange(Location loc, BlockData block);
    void sendEquipmentChange(LivingEntity entity, Map<EquipmentSlot, ItemStack> items);
}
