/*
 * Chooses terrain materials from a seed, coordinates, a biome number, a slope and a density, and
 * returns null where nothing should be placed. ground picks patchy surface blocks and cover picks
 * plants or carpets in sparser spots; each reads DreamTerrain noise with its own seed offsets, so
 * equal inputs give equal results.
 */
package at.brirotor.insomnia.dream.world;

import org.bukkit.Material;

/** Deterministic ground, cliff, and flora palette for procedural dream biomes. */
final class DreamGroundCover {
    private DreamGroundCover() {
    }

    /**
     * Density 0 disables ground changes. Each density step lowers the patch threshold by 0.004, so
     * density 50 admits patch values from 0.35 up.
     */
    static Material ground(long seed, int x, int z, int biome, int slope, int density) {
        if (density == 0) {
            return null;
        }
        double patch = DreamTerrain.fractal(seed + 931L, x / 19.0, z / 19.0);
        if (patch < 0.55 - density * 0.004) {
            return null;
        }
        double palette = DreamTerrain.noise(seed + 932L, x / 11.0, 0, z / 11.0);
        // Steep cells, with slope 3 or more, get rock in every biome; flatter cells change only in
        // biomes 1 and 3.
        if (slope >= 3) {
            return biome == 4
                    ? (palette > 0.15 ? Material.BLACKSTONE : Material.BASALT)
                    : (palette > 0.10 ? Material.TUFF : Material.STONE);
        }
        return biome == 1 || biome == 3
                ? (palette < -0.20 ? Material.COARSE_DIRT : palette > 0.25 ? Material.ROOTED_DIRT : Material.MOSS_BLOCK)
                : null;
    }

    /**
     * Plants need slope 2 or less, a habitat value of at least -0.15, and a fine scatter value
     * above 0.84 minus 0.006 per density step. Density 50 gives a threshold of 0.54.
     */
    static Material cover(long seed, int x, int z, int biome, int slope, int density) {
        if (density == 0 || slope > 2) {
            return null;
        }
        double habitat = DreamTerrain.fractal(seed + 941L, x / 24.0, z / 24.0);
        if (habitat < -0.15) {
            return null;
        }
        double scatter = DreamTerrain.noise(seed + 942L, x * 1.87, 0, z * 1.87);
        if (scatter < 0.84 - density * 0.006) {
            return null;
        }
        double palette = DreamTerrain.noise(seed + 943L, x / 8.0, 0, z / 8.0);
        return switch (biome) {
            case 0 -> palette < -0.30 ? Material.CORNFLOWER
                    : palette > 0.35 ? Material.OXEYE_DAISY : Material.SHORT_GRASS;
            case 1 -> palette < -0.30 ? Material.AZALEA
                    : palette > 0.40 ? Material.MOSS_CARPET : Material.FERN;
            case 2 -> palette < -0.30 ? Material.AZURE_BLUET
                    : palette > 0.35 ? Material.WHITE_TULIP : Material.MOSS_CARPET;
            case 3 -> palette < -0.30 ? Material.FLOWERING_AZALEA
                    : palette > 0.35 ? Material.ALLIUM : Material.PINK_TULIP;
            case 4 -> palette < -0.30 ? Material.BLUE_ORCHID
                    : palette > 0.35 ? Material.MOSS_CARPET : Material.FERN;
            // Biome numbers outside 0–4 get no cover.
            default -> null;
        };
    }
}
