// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._coreMethods.nbtHandler;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.Locale;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** String tags in the persistent data container, under the core's namespace. */
public class NbtInterface {
    private final BrirotorCore core;

    public NbtInterface(BrirotorCore core) {
        this.core = core;
    }

    /** The tag's value, or null when the item has none. */
    public String getNBT(ItemStack item, String key) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(key(key), PersistentDataType.STRING);
    }

    /** Sets (or with a null value removes) the tag on the item in place and returns the item. */
    public ItemStack setNBT(ItemStack item, String key, String value) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) throw new IllegalArgumentException("Item " + item.getType() + " cannot hold tags");
        put(meta.getPersistentDataContainer(), key, value);
        item.setItemMeta(meta);
        return item;
    }

    public String getNBT(Entity entity, String key) {
        return entity.getPersistentDataContainer().get(key(key), PersistentDataType.STRING);
    }

    public void setNBT(Entity entity, String key, String value) {
        put(entity.getPersistentDataContainer(), key, value);
    }

    private void put(PersistentDataContainer data, String key, String value) {
        if (value == null) data.remove(key(key));
        else data.set(key(key), PersistentDataType.STRING, value);
    }

    private NamespacedKey key(String key) {
        return new NamespacedKey(core, key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
    }
}
