// Stand-in server: block data in memory (a material plus its block-state properties).
package standin.server.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Leaves;

public class StandInBlockData implements BlockData {
    private final Material material;
    private final TreeMap<String, String> props = new TreeMap<>();

    StandInBlockData(Material material, String... defaults) {
        this.material = material;
        for (int i = 0; i + 1 < defaults.length; i += 2) props.put(defaults[i], defaults[i + 1]);
    }

    /** Default block data of a block material. */
    public static BlockData create(Material m) {
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
        String n = m.name();
        if (n.endsWith("_BED")) return new BedData(m);
        if (n.endsWith("_LEAVES")) return new LeavesData(m);
        if (n.endsWith("_LOG") || n.endsWith("_WOOD") || m == Material.BASALT || m == Material.POLISHED_BASALT
                || m == Material.QUARTZ_PILLAR) return new OrientableData(m);
        return switch (m) {
            case CAMPFIRE, SOUL_CAMPFIRE -> new CampfireData(m);
            case CANDLE -> new LightableData(m, "candles", "1", "lit", "false", "waterlogged", "false");
            case CANDLE_CAKE -> new LightableData(m, "lit", "false");
            case REDSTONE_TORCH -> new LightableData(m, "lit", "true");
            case CHEST, TRAPPED_CHEST -> new DirectionalData(m, "facing", "north", "type", "single", "waterlogged", "false");
            case BARREL -> new DirectionalData(m, "facing", "north", "open", "false");
            case LECTERN -> new DirectionalData(m, "facing", "north", "has_book", "false", "powered", "false");
            case LANTERN, SOUL_LANTERN -> new StandInBlockData(m, "hanging", "false", "waterlogged", "false");
            case LIGHT -> new StandInBlockData(m, "level", "15", "waterlogged", "false");
            // Materials not listed above get no properties at all, unlike Paper, where for example
            // stairs, doors and slabs carry states such as facing and half.
            default -> new StandInBlockData(m);
        };
    }

    /** Parses "minecraft:name[key=value,...]" (namespace optional), as Bukkit.createBlockData(String). */
    public static BlockData parse(String text) {
        if (text == null) throw new IllegalArgumentException("Block data cannot be null");
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        StandInBlockData data = (StandInBlockData) create(m);
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            for (String pair : s.substring(open + 1, s.length() - 1).split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw new IllegalArgumentException("Could not parse data: " + text);
                data.set(kv[0].trim(), kv[1].trim().toLowerCase(Locale.ROOT));
            }
        }
        return data;
    }

    protected String get(String key) { return props.get(key); }

    protected void set(String key, String value) {
        // Only keys given as defaults by create can be set, so parse throws for a state that the
        // material has in Paper but not in this stub; values are never checked, so a value Paper
        // would reject is stored as given and may only fail later, when a getter such as getFacing
        // reads it.
        if (!props.containsKey(key)) throw new IllegalArgumentException("Property " + key + " does not exist on " + material);
        props.put(key, value);
    }

    public Material getMaterial() { return material; }

    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!props.isEmpty()) {
            sb.append('[');
            props.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
            sb.setCharAt(sb.length() - 1, ']');
        }
        return sb.toString();
    }

    @Override public StandInBlockData clone() {
        StandInBlockData copy = (StandInBlockData) create(material);
        copy.props.putAll(props);
        return copy;
    }

    /** Light the block gives off, 0..15. */
    int lightEmission() {
        boolean lit = !"false".equals(props.get("lit"));
        return switch (material) {
            case GLOWSTONE, SEA_LANTERN, SHROOMLIGHT, LANTERN, LAVA -> 15;
            case LIGHT -> Integer.parseInt(props.get("level"));
            case CAMPFIRE -> lit ? 15 : 0;
            case SOUL_CAMPFIRE -> lit ? 10 : 0;
            case SOUL_LANTERN -> 10;
            case TORCH -> 14;
            case REDSTONE_TORCH -> lit ? 7 : 0;
            case CANDLE -> lit ? 3 * Integer.parseInt(props.get("candles")) : 0;
            case CANDLE_CAKE -> lit ? 3 : 0;
            default -> 0;
        };
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.props.equals(props);
    }

    @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }
    @Override public String toString() { return getAsString(); }

    // Palette: worlds store a char per block; each distinct state is kept once, never handed out.
    private static final List<StandInBlockData> PALETTE = new ArrayList<>();
    private static final Map<StandInBlockData, Character> IDS = new HashMap<>();

    static { id(create(Material.AIR)); }

    static synchronized char id(BlockData data) {
        Character id = IDS.get(data);
        if (id != null) return id;
        if (PALETTE.size() == Character.MAX_VALUE) throw new IllegalStateException("Block palette full");
        StandInBlockData copy = ((StandInBlockData) data).clone();
        PALETTE.add(copy);
        IDS.put(copy, (char) (PALETTE.size() - 1));
        return (char) (PALETTE.size() - 1);
    }

    private static final char[] DEFAULT_IDS = new char[Material.values().length];

    /** Id of the material's default state (0 is air). */
    static synchronized char id(Material m) {
        char c = DEFAULT_IDS[m.ordinal()];
        if (c == 0 && m != Material.AIR) DEFAULT_IDS[m.ordinal()] = c = id(create(m));
        return c;
    }

    /** The shared palette entry: callers must clone it before handing it out. */
    static synchronized StandInBlockData byId(char id) { return PALETTE.get(id); }

    static BlockFace face(String value) { return BlockFace.valueOf(value.toUpperCase(Locale.ROOT)); }

    static class DirectionalData extends StandInBlockData implements Directional {
        DirectionalData(Material m, String... defaults) { super(m, defaults); }
        @Override public BlockFace getFacing() { return face(get("facing")); }
    }

    static final class BedData extends DirectionalData implements Bed {
        BedData(Material m) { super(m, "facing", "north", "occupied", "false", "part", "foot"); }
        @Override public Part getPart() { return Part.valueOf(get("part").toUpperCase(Locale.ROOT)); }
        @Override public boolean isOccupied() { return Boolean.parseBoolean(get("occupied")); }
    }

    static final class CampfireData extends DirectionalData implements Lightable {
        CampfireData(Material m) { super(m, "facing", "north", "lit", "true", "signal_fire", "false", "waterlogged", "false"); }
        @Override public boolean isLit() { return Boolean.parseBoolean(get("lit")); }
    }

    static final class LightableData extends StandInBlockData implements Lightable {
        LightableData(Material m, String... defaults) { super(m, defaults); }
        @Override public boolean isLit() { return Boolean.parseBoolean(get("lit")); }
    }

    static final class OrientableData extends StandInBlockData implements Orientable {
        OrientableData(Material m) { super(m, "axis", "y"); }
        @Override public void setAxis(Axis axis) { set("axis", axis.name().toLowerCase(Locale.ROOT)); }
    }

    static final class LeavesData extends StandInBlockData implements Leaves {
        LeavesData(Material m) { super(m, "distance", "7", "persistent", "false", "waterlogged", "false"); }
        @Override public void setPersistent(boolean persistent) { set("persistent", String.valueOf(persistent)); }
    }
}
