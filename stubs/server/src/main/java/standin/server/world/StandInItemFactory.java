// Stand-in server: makes and compares item meta.
package standin.server.world;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInItemFactory implements ItemFactory {
    private static boolean leather(Material m) { return m.name().startsWith("LEATHER_"); }

    @Override public ItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) return null;
        // Only LEATHER_ materials get a specialised meta here, while Bukkit's factory also returns
        // types such as SkullMeta or BookMeta.
        return leather(material) ? new StandInItemMeta.Leather() : new StandInItemMeta();
    }

    @Override public boolean isApplicable(ItemMeta meta, Material material) {
        if (material == null || material.isAir()) return false;
        return !(meta instanceof StandInItemMeta.Leather) || leather(material);
    }

    @Override public boolean equals(ItemMeta a, ItemMeta b) {
        if (a == null || b == null) {
            ItemMeta other = a == null ? b : a;
            return other == null || ((StandInItemMeta) other).isEmpty();
        }
        return a.equals(b);
    }
}
