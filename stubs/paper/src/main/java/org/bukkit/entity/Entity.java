// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Entity, this is not Metadatable, so there is no setMetadata or getMetadata.
 */
public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    Pose getPose();
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    void setVelocity(Vector velocity);
    void setFallDistance(float distance);
    boolean isOnGround();
    boolean isInWater();
    boolean isInLava();
    boolean hasFixedPose();
    boolean isInsideVehicle();
    boolean isDead();
    boolean isValid();
    void remove();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    void setCustomNameVisible(boolean flag);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean flag);
    void setSilent(boolean flag);
    void setPersistent(boolean persistent);
    boolean isVisibleByDefault();
    void setVisibleByDefault(boolean visible);
}
