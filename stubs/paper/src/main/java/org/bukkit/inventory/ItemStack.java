// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A material, an amount and an optional meta; the meta is cloned on set, get and clone, so a
 * caller never holds the stack's own meta object.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !Bukkit.getItemFactory().equals(meta, null); }

    /** A copy of the meta (a fresh one when none is set); null for air. */
    public ItemMeta getItemMeta() { return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone(); }

    /** Applies a copy of the meta; false when it does not fit the material. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) { meta = null; return true; }
        if (!Bukkit.getItemFactory().isApplicable(itemMeta, type)) return false;
        meta = itemMeta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        if (type != stack.type) return false;
        return hasItemMeta() ? Bukkit.getItemFactory().equals(meta, stack.meta) : !stack.hasItemMeta();
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }

    @Override public int hashCode() { return (31 * type.hashCode() + amount) * 31 + (hasItemMeta() ? meta.hashCode() : 0); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    // Paper's byte form. Here: type, amount and meta (name and lore as legacy text, data container values
    // of the five primitive types, leather colour).
    private static final List<PersistentDataType<?, ?>> TYPES = List.of(PersistentDataType.BYTE, PersistentDataType.INTEGER,
            PersistentDataType.LONG, PersistentDataType.DOUBLE, PersistentDataType.STRING);

    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            ItemMeta m = hasItemMeta() ? meta : null;
            out.writeBoolean(m != null);
            if (m == null) return bytes.toByteArray();
            writeText(out, m.displayName());
            List<Component> lore = m.lore();
            // -1 marks absent lore, kept apart from an empty list so that deserializeBytes leaves
            // the lore unset rather than empty.
            out.writeInt(lore == null ? -1 : lore.size());
            if (lore != null) for (Component line : lore) writeText(out, line);
            PersistentDataContainer pdc = m.getPersistentDataContainer();
            List<Object[]> entries = new ArrayList<>();
            // Each key is written under the first of the five types it holds, in TYPES order; a
            // key holding a value of any other type is dropped, whereas Paper keeps the whole
            // container.
            for (NamespacedKey key : pdc.getKeys())
                for (int t = 0; t < TYPES.size(); t++)
                    if (pdc.has(key, TYPES.get(t))) { entries.add(new Object[] {key, t, pdc.get(key, TYPES.get(t))}); break; }
            out.writeInt(entries.size());
            for (Object[] e : entries) {
                NamespacedKey key = (NamespacedKey) e[0];
                out.writeUTF(key.getNamespace());
                out.writeUTF(key.getKey());
                out.writeByte((Integer) e[1]);
                switch ((Integer) e[1]) {
                    case 0 -> out.writeByte((Byte) e[2]);
                    case 1 -> out.writeInt((Integer) e[2]);
                    case 2 -> out.writeLong((Long) e[2]);
                    case 3 -> out.writeDouble((Double) e[2]);
                    default -> out.writeUTF((String) e[2]);
                }
            }
            out.writeInt(m instanceof LeatherArmorMeta l ? l.getColor().asRGB() : -1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (!in.readBoolean()) return item;
            ItemMeta m = item.getItemMeta();
            m.displayName(readText(in));
            int lines = in.readInt();
            if (lines >= 0) {
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < lines; i++) lore.add(readText(in));
                m.lore(lore);
            }
            for (int n = in.readInt(); n > 0; n--) {
                NamespacedKey key = new NamespacedKey(in.readUTF(), in.readUTF());
                int t = in.readByte();
                Object value = switch (t) {
                    case 0 -> in.readByte();
                    case 1 -> in.readInt();
                    case 2 -> in.readLong();
                    case 3 -> in.readDouble();
                    default -> in.readUTF();
                };
                m.getPersistentDataContainer().set(key, (PersistentDataType) TYPES.get(t), value);
            }
            int rgb = in.readInt();
            if (rgb >= 0 && m instanceof LeatherArmorMeta l) l.setColor(Color.fromRGB(rgb));
            item.setItemMeta(m);
            return item;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
    }

    private static void writeText(DataOutputStream out, Component text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) out.writeUTF(LegacyComponentSerializer.legacySection().serialize(text));
    }

    private static Component readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? LegacyComponentSerializer.legacySection().deserialize(in.readUTF()) : null;
    }

    @Override public String toString() { return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
