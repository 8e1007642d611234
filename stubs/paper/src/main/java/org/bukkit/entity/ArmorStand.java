// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;

public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);
    void setBasePlate(boolean basePlate);
    boolean isMarker();
    void setMarker(boolean marker);
    void setVisible(boolean visible);
    void addEquipmentLock(EquipmentSlot slot, LockType lockType);

    enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING }
}
