/*
 * Describes the dream realm's layout as immutable records: safe spawn, dungeons, overall bounds, a
 * layout hash, towers and biome areas, plus the shared position and rectangle types. Compact
 * constructors reject nulls in required fields and copy lists. Records carrying a side accept only
 * 0 or 1.
 */
package at.brirotor.insomnia.dream.world;

import java.util.List;
import java.util.Objects;

/** Dream-realm geometry: spawn, dungeons, towers and biome areas. */
public record DreamLayout(
        BlockPos safeSpawn,
        List<Dungeon> dungeons,
        Bounds bounds,
        String layoutHash,
        List<Tower> towers,
        List<BiomeArea> biomes) {
    public DreamLayout {
        Objects.requireNonNull(safeSpawn, "safeSpawn");
        // List.copyOf throws on a null list or a null element, so these copies also act as null
        // checks.
        dungeons = List.copyOf(dungeons);
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(layoutHash, "layoutHash");
        towers = List.copyOf(towers);
        biomes = List.copyOf(biomes);
    }

    /**
     * Layouts built this way get empty tower and biome lists.
     */
    public DreamLayout(BlockPos safeSpawn, List<Dungeon> dungeons, Bounds bounds, String layoutHash) {
        this(safeSpawn, dungeons, bounds, layoutHash, List.of(), List.of());
    }

    public enum DreamBiome {
        CLOUD_MEADOWS,
        MIRROR_GROVE,
        CRYSTAL_SEA,
        TWILIGHT_GARDENS,
        NIGHT_FRACTURE
    }

    public record Tower(String id, int side, BlockPos button, BlockPos arrival,
                        BlockPos destination) {
        public Tower {
            Objects.requireNonNull(id);
            Objects.requireNonNull(button);
            Objects.requireNonNull(arrival);
            Objects.requireNonNull(destination);
            if (side != 0 && side != 1) {
                throw new IllegalArgumentException("side must be 0 or 1");
            }
        }
    }

    public record BiomeArea(String id, DreamBiome biome, int side, BlockPos center, int radius) {
        public BiomeArea {
            Objects.requireNonNull(id);
            Objects.requireNonNull(biome);
            Objects.requireNonNull(center);
            // && binds tighter than ||, so this rejects a non-positive radius, or a side that is
            // neither 0 nor 1.
            if (radius <= 0 || side != 0 && side != 1) {
                throw new IllegalArgumentException("Invalid biome area");
            }
        }
    }

    /**
     * Order matters: placement handles the types in this order, and the generator mixes each
     * ordinal into its seed, so reordering changes every generated dungeon.
     */
    public enum DungeonType { CLOUD_RUINS, CRYSTAL_VAULT, NIGHTMARE_KEEP }

    public record BlockPos(int x, int y, int z) {
    }

    /**
     * An inclusive rectangle on x and z, so contains counts the edge cells.
     */
    public record Bounds(int minX, int maxX, int minZ, int maxZ) {
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    public record Dungeon(
            String id,
            DungeonType type,
            BlockPos entry,
            List<BlockPos> puzzleAnchors,
            BlockPos reward,
            BlockPos encounterSpawn,
            Bounds bounds,
            int side) {
        /**
         * The seven-argument form sets side to 0.
         */
        public Dungeon(String id, DungeonType type, BlockPos entry, List<BlockPos> puzzleAnchors,
                       BlockPos reward, BlockPos encounterSpawn, Bounds bounds) {
            this(id, type, entry, puzzleAnchors, reward, encounterSpawn, bounds, 0);
        }
        public Dungeon {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(entry, "entry");
            puzzleAnchors = List.copyOf(puzzleAnchors);
            Objects.requireNonNull(reward, "reward");
            Objects.requireNonNull(encounterSpawn, "encounterSpawn");
            Objects.requireNonNull(bounds, "bounds");
            if (side != 0 && side != 1) {
                throw new IllegalArgumentException("side must be 0 or 1");
            }
        }
    }
}
