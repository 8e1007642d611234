// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;

public interface ArmorStand extends LivingEntity {
    boolean hasArms();
    void setArms(boolean arms);
    boolean hasBasePlate();
    void setBasePlate(boolean basePlate);
    boolean isMarker();
    void setMarker(boolean marker);
    boolean isVisible();
    void setVisible(boolean visible);
    void addEquipmentLock(EquipmentSlot slot, LockType lockType);
    void removeEquipmentLock(EquipmentSlot slot, LockType lockType);
    boolean hasEquipmentLock(EquipmentSlot slot, LockType lockType);

    enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING }
}
