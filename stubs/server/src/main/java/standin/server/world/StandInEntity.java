// Stand-in server: base of every entity in memory (identity, position, flags, tags, data container, permissions).
package standin.server.world;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Pose;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public abstract class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    protected StandInWorld world;
    protected Location location;
    private Vector velocity = new Vector();
    private float fallDistance;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean customNameVisible, gravity = true, invulnerable, silent, persistent = true, visibleByDefault = true;
    protected boolean removed;
    protected StandInDataContainer pdc = new StandInDataContainer();
    protected final Map<String, Boolean> permissions = new HashMap<>();
    protected boolean op;

    protected StandInEntity(StandInWorld world, Location location, UUID id, EntityType type) {
        this.id = id;
        this.type = type;
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
    }

    /** Makes the entity for a spawn call; the classes Paper cannot spawn from here are refused. */
    static StandInEntity create(Class<?> clazz, StandInWorld world, Location at) {
        if (clazz == ArmorStand.class) return new StandInArmorStand(world, at);
        if (clazz == Arrow.class) return new StandInArrow(world, at);
        if (clazz == ItemFrame.class || clazz == Painting.class) return StandInHanging.create(clazz, world, at);
        for (EntityType t : EntityType.values())
            if (t.getEntityClass() == clazz && StandInMob.spawnable(t)) return StandInMob.create(t, world, at);
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }

    void placeIn(StandInWorld target) {
        world = target;
        location.setWorld(target);
        removed = false;
    }

    /** Moves the entity, changing worlds when the target is in another one. */
    void moveTo(Location to) {
        StandInWorld target = (StandInWorld) to.getWorld();
        Location copy = to.clone();
        if (target != world) {
            world.removeEntity(this);
            location = copy;
            target.addEntity(this);
        } else {
            location = copy;
        }
    }

    /** One tick of the entity's own counters. */
    void tick() {}

    // ---- identity and position

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public StandInWorld getWorld() { return world; }
    /**
     * Only DYING or STANDING is reported here, while the server reports the entity's current pose,
     * such as sneaking, swimming or sleeping.
     */
    @Override public Pose getPose() { return isDead() ? Pose.DYING : Pose.STANDING; }
    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || to.getWorld() == null) throw new IllegalArgumentException("location.world");
        if (!isValid()) return false;
        moveTo(to);
        return true;
    }

    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }

    /** Standing on a block with collision, within a hundredth of its top. */
    @Override public boolean isOnGround() {
        // Works this out from the block below the position, while the server keeps an on-ground
        // flag that its movement physics set.
        double y = location.getY();
        return y - Math.floor(y) < 0.01 && world.getBlockAt(location.getBlockX(), (int) Math.floor(y - 0.01), location.getBlockZ()).getType().isCollidable();
    }

    /**
     * Only a block whose material is WATER counts here, so waterlogged blocks do not, unlike
     * vanilla, where they count.
     */
    @Override public boolean isInWater() { return world.getBlockAt(location).getType() == Material.WATER; }
    @Override public boolean isInLava() { return world.getBlockAt(location).getType() == Material.LAVA; }
    /** The stand-in has no way to fix a pose. */
    @Override public boolean hasFixedPose() { return false; }
    /**
     * Always false here, since this stub has no riding, while the server reports true while the
     * entity rides a vehicle.
     */
    @Override public boolean isInsideVehicle() { return false; }
    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !isDead() && world != null && world.getEntity(id) == this; }

    @Override public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    // ---- flags and tags

    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }
    @Override public void setGravity(boolean flag) { gravity = flag; }
    public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public void setSilent(boolean flag) { silent = flag; }
    @Override public void setPersistent(boolean flag) { persistent = flag; }
    @Override public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    // ---- names

    @Override public void customName(Component name) { customName = name; }

    /** The custom name as plain text, else the type's name ("Armor Stand"). */
    @Override public String getName() {
        if (customName != null) return Screen.render(customName);
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_"))
            sb.append(sb.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return sb.toString();
    }

    // ---- command sender (entities other than players drop messages)

    @Override public void sendMessage(String message) {}

    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    /** Explicit value first, then the registered permission's default, else op. */
    @Override public boolean hasPermission(String name) {
        Boolean set = permissions.get(name.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        Permission perm = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPermission(name);
        return perm != null ? perm.getDefault().getValue(isOp()) : isOp();
    }

    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + ", " + id + "}"; }
}
