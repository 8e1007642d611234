// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

import java.util.Locale;

/**
 * The constants the plugin, its configs and the stand-in server name. Kind: none = solid block,
 * c = block with collision that is not solid, p = passable block, a = air, L = liquid, i = item only;
 * upper case = the block has no item form.
 */
public enum Material implements Keyed {
    AIR('a', 0), CAVE_AIR('A'), WATER('L'), LAVA('L'),
    // ground and stone
    BEDROCK, STONE, MOSSY_COBBLESTONE, STONE_BRICKS, MOSSY_STONE_BRICKS, DEEPSLATE, TUFF, CALCITE, DIORITE,
    BASALT, POLISHED_BASALT, BLACKSTONE, GILDED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, CRACKED_POLISHED_BLACKSTONE_BRICKS,
    CHISELED_POLISHED_BLACKSTONE, QUARTZ_BLOCK, CHISELED_QUARTZ_BLOCK, QUARTZ_PILLAR, SMOOTH_QUARTZ, PURPUR_BLOCK,
    AMETHYST_BLOCK, BUDDING_AMETHYST, DIAMOND_BLOCK, GOLD_BLOCK, WAXED_OXIDIZED_COPPER, GLOWSTONE, SEA_LANTERN, SHROOMLIGHT,
    DIRT, COARSE_DIRT, ROOTED_DIRT, GRASS_BLOCK, PODZOL, MYCELIUM, MOSS_BLOCK, SOUL_SOIL, MANGROVE_ROOTS,
    CYAN_STAINED_GLASS, LIGHT_BLUE_STAINED_GLASS, PURPLE_STAINED_GLASS,
    // wood, leaves, mushrooms
    OAK_WOOD, BIRCH_LOG, BIRCH_WOOD, DARK_OAK_LOG, DARK_OAK_WOOD, CHERRY_LOG,
    AZALEA_LEAVES, CHERRY_LEAVES, DARK_OAK_LEAVES, MUSHROOM_STEM, BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK,
    // plants
    SHORT_GRASS('p'), TALL_GRASS('p'), FERN('p'), DANDELION('p'), POPPY('p'), ALLIUM('p'), AZURE_BLUET('p'),
    BLUE_ORCHID('p'), CORNFLOWER('p'), OXEYE_DAISY('p'), PINK_TULIP('p'), WHITE_TULIP('p'), BROWN_MUSHROOM('p'),
    RED_MUSHROOM('p'), HANGING_ROOTS('p'), SPORE_BLOSSOM('p'), AZALEA('c'), FLOWERING_AZALEA('c'),
    // furniture and light
    WHITE_WOOL, MOSS_CARPET('c'), BOOKSHELF, CHISELED_BOOKSHELF, LECTERN, CHEST, TRAPPED_CHEST, BARREL,
    DECORATED_POT('c', 1), FLOWER_POT('c'), CAMPFIRE('c'), SOUL_CAMPFIRE('c'), LANTERN('c'), SOUL_LANTERN('c'),
    CANDLE('c'), CANDLE_CAKE('C'), TORCH('p'), REDSTONE_TORCH('p'), LIGHT('p'), STONE_BUTTON('p'),
    ORANGE_BED('c', 1), YELLOW_BED('c', 1), LIME_BED('c', 1), RED_BED('c', 1), BLACK_BED('c', 1),
    // items
    HONEY_BOTTLE('i', 16), COCOA_BEANS('i'), ECHO_SHARD('i'), GOLDEN_APPLE('i'), BREAD('i'), ROTTEN_FLESH('i'), SPIDER_EYE('i'),
    IRON_SWORD('i', 1), LEATHER_HELMET('i', 1), LEATHER_CHESTPLATE('i', 1), LEATHER_LEGGINGS('i', 1), LEATHER_BOOTS('i', 1);

    private final char kind;
    private final int maxStack;

    Material() { this(' ', 64); }
    Material(char kind) { this(kind, 64); }
    Material(char kind, int maxStack) { this.kind = kind; this.maxStack = maxStack; }

    private char k() { return Character.toLowerCase(kind); }
    public boolean isBlock() { return k() != 'i'; }
    public boolean isItem() { return !Character.isUpperCase(kind); }
    public boolean isAir() { return k() == 'a'; }
    public boolean isSolid() { return k() == ' '; }
    /** A block with a collision shape (not passable). */
    public boolean isCollidable() { return k() == ' ' || k() == 'c'; }
    public int getMaxStackSize() { return maxStack; }

    @Override public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }

    /** Bukkit's lenient lookup: "minecraft:" prefix, case and spaces are ignored; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String s = name.startsWith("minecraft:") ? name.substring(10) : name;
        s = s.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try { return valueOf(s); } catch (IllegalArgumentException e) { return null; }
    }
}
