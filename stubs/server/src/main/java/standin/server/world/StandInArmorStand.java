// Stand-in server: an armor stand in memory.
package standin.server.world;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;

public final class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    private boolean arms, basePlate = true, marker, visible = true;
    private final Map<EquipmentSlot, Set<LockType>> locks = new EnumMap<>(EquipmentSlot.class);

    StandInArmorStand(StandInWorld world, Location at) { super(world, at, UUID.randomUUID(), EntityType.ARMOR_STAND, 20, 0); }

    @Override public void setArms(boolean value) { arms = value; }
    @Override public void setBasePlate(boolean value) { basePlate = value; }
    @Override public boolean isMarker() { return marker; }
    @Override public void setMarker(boolean value) { marker = value; }
    @Override public void setVisible(boolean value) { visible = value; }
    @Override public double getEyeHeight() { return marker ? 0 : 1.7775; }

    /**
     * Locks are only stored; nothing here reads them, unlike Paper, where they stop players
     * changing that slot's equipment.
     */
    @Override public void addEquipmentLock(EquipmentSlot slot, LockType type) {
        locks.computeIfAbsent(slot, s -> EnumSet.noneOf(LockType.class)).add(type);
    }
}
