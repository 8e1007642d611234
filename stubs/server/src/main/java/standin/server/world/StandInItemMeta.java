// Stand-in server: item meta in memory (display name, data container; leather armour colour).
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Color;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Keeps only display name, lore and a data container, while Bukkit's meta also carries
 * enchantments, item flags and other item data.
 */
public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private StandInDataContainer pdc = new StandInDataContainer();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }
    @Override public String getDisplayName() { return displayName == null ? "" : LegacyComponentSerializer.legacySection().serialize(displayName); }
    @Override public void setDisplayName(String name) { displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    boolean isEmpty() { return displayName == null && lore == null && pdc.isEmpty(); }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, pdc); }

    @Override public String toString() {
        return "meta{" + (displayName == null ? "" : "name=" + Screen.render(displayName)) + (pdc.isEmpty() ? "" : " data=" + pdc) + "}";
    }

    static final class Leather extends StandInItemMeta implements LeatherArmorMeta {
        private static final Color DEFAULT = Color.fromRGB(0xA06540);
        private Color color;

        @Override public Color getColor() { return color == null ? DEFAULT : color; }
        @Override public void setColor(Color color) { this.color = color; }
        @Override boolean isEmpty() { return super.isEmpty() && getColor().equals(DEFAULT); }
        @Override public Leather clone() { return (Leather) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && getColor().equals(((Leather) o).getColor()); }
        @Override public int hashCode() { return super.hashCode() * 31 + getColor().hashCode(); }
    }
}
