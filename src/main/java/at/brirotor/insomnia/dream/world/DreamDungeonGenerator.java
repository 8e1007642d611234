/*
 * Builds a dungeon as block placements from a seed, a dungeon type and an entry position. One
 * seeded Random picks a quarter-turn rotation and then lays out walkable cells on a local grid,
 * where x runs sideways and z runs forward from the entry. The floor is the walkable cells grown
 * by one cell in every direction. Each floor cell gets a floor block one below the entry and air
 * above it, and ring cells outside the walk also get wall columns. Every local cell passes through
 * world(), so voxels, anchors, reward, encounter and approach share the same rotation and offset.
 * All choices draw from that single Random, so changing the order of any draw changes every later
 * choice for the same seed.
 */
package at.brirotor.insomnia.dream.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;

/** Pure procedural plan: voxels placed around a rotated entry, with the floor one block below the entry. */
final class DreamDungeonGenerator {
    private DreamDungeonGenerator() {
    }

    /**
     * One planned block in world coordinates, already rotated and offset from the entry.
     */
    record Voxel(int x, int y, int z, Material material) {
    }

    /**
     * The approach is local cell (0, -2) at entry height. It lies two cells in front of the
     * doorway and outside the planned floor, and placement tests it for reachability.
     */
    record Plan(DreamLayout.Dungeon dungeon, List<Voxel> voxels, DreamLayout.BlockPos approach) {
        Plan {
            Objects.requireNonNull(dungeon);
            voxels = List.copyOf(voxels);
        }
    }

    /**
     * A column on the unrotated local grid: x is sideways from the entry axis and z is the
     * distance forward from the entry.
     */
    private record Cell(int x, int z) {
    }

    static Plan generate(long seed, DreamLayout.DungeonType type, DreamLayout.BlockPos entry) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(entry);
        // Mixing in the type ordinal gives each type its own sequence for one world seed.
        // Multiplication binds tighter than XOR, so the constant times (ordinal + 1) is what gets
        // XORed in.
        Random random = new Random(seed ^ 0x632BE59BD9B4E019L * (type.ordinal() + 1));
        int rotation = random.nextInt(4);
        // Insertion-ordered sets fix the order in which cells are visited below, and with it the
        // order of the per-cell random draws.
        Set<Cell> walk = new LinkedHashSet<>();
        List<Cell> anchors = new ArrayList<>();
        Cell encounter;
        Cell reward;
        if (type == DreamLayout.DungeonType.NIGHTMARE_KEEP) {
            // The keep is a 3-wide corridor from z 0 to 7 that opens into a hall 13 to 17 cells
            // wide, running from z 6 to an end row between 21 and 24.
            int halfWidth = 6 + random.nextInt(3);
            int end = 21 + random.nextInt(4);
            rectangle(walk, -1, 1, 0, 7);
            rectangle(walk, -halfWidth, halfWidth, 6, end);
            // Each side gets one wing, four rows deep, starting somewhere in z 9 to 15. It reaches
            // one or two cells past the hall edge and joins the hall at column ±halfWidth.
            for (int side : new int[]{-1, 1}) {
                int z = 9 + random.nextInt(7);
                int outer = halfWidth + 1 + random.nextInt(2);
                rectangle(walk, side < 0 ? -outer : halfWidth, side < 0 ? -halfWidth : outer, z, z + 3);
            }
            anchors.add(new Cell(-halfWidth + 2, 10));
            anchors.add(new Cell(halfWidth - 2, 12));
            anchors.add(new Cell(0, end - 3));
            // The encounter sits halfway along the hall: for example, end 22 gives z 14.
            encounter = new Cell(0, (6 + end) / 2);
            reward = new Cell(0, end - 1);
        } else {
            // Cloud ruins always get four rooms; the other non-keep type gets three to five.
            int count = type == DreamLayout.DungeonType.CLOUD_RUINS ? 4 : 3 + random.nextInt(3);
            // cursor is the first row of the next room. The entry corridor covers z 0 to 3, so the
            // first room overlaps the corridor's last row.
            int cursor = 3;
            rectangle(walk, -1, 1, 0, 3);
            List<Cell> centers = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Room lengths are 4–5 for cloud ruins, 5–6 when there are three rooms, and 3–4
                // otherwise.
                int length = type == DreamLayout.DungeonType.CLOUD_RUINS
                        ? 4 + random.nextInt(2)
                        : count == 3 ? 5 + random.nextInt(2) : 3 + random.nextInt(2);
                int centerX = random.nextInt(5) - 2;
                int halfWidth = 3 + random.nextInt(3);
                rectangle(walk, centerX - halfWidth, centerX + halfWidth, cursor, cursor + length - 1);
                centers.add(new Cell(centerX, cursor + length / 2));
                // This 3-wide connector runs from one row before to one row after the room.
                // Because of that, the one-row gap left by cursor += length + 1 is always bridged.
                rectangle(walk, -1, 1, cursor - 1, cursor + length);
                // Half the rooms on average get a 3-cell alcove on a random side, from the room
                // edge two cells outward. It spans rows cursor+1 to cursor+min(3, length-1), so a
                // 3-row room gets a 2-row alcove.
                if (random.nextBoolean()) {
                    int side = random.nextBoolean() ? 1 : -1;
                    int edge = centerX + side * halfWidth;
                    rectangle(walk, Math.min(edge, edge + side * 2), Math.max(edge, edge + side * 2),
                            cursor + 1, cursor + Math.min(3, length - 1));
                }
                cursor += length + 1;
            }
            if (type == DreamLayout.DungeonType.CLOUD_RUINS) {
                anchors.addAll(centers);
            } else {
                // Anchors are spaced along the centre line: with a final cursor of 25, last is 22
                // and i*22/5 gives z 4, 8, 13 and 17.
                int last = cursor - 3;
                for (int i = 1; i <= 4; i++) {
                    anchors.add(new Cell(0, i * last / 5));
                }
            }
            // The final connector ends at cursor - 1, so the reward lands on the last room's final
            // row.
            reward = new Cell(0, cursor - 2);
            // The encounter is the middle room's centre; with four rooms that is index 2.
            encounter = centers.get(centers.size() / 2);
        }
        // The ring of neighbours added here is where the wall columns go.
        Set<Cell> floor = new LinkedHashSet<>(walk);
        for (Cell cell : walk) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    floor.add(new Cell(cell.x + dx, cell.z + dz));
                }
            }
        }
        Map<DreamLayout.BlockPos, Material> blocks = new LinkedHashMap<>();
        int clearHeight = type == DreamLayout.DungeonType.CRYSTAL_VAULT ? 7 : 6;
        for (Cell cell : floor) {
            // A floor material is drawn per cell, so the draws follow the floor set's insertion
            // order.
            Material floorMaterial = floorMaterial(type, random);
            // Later puts to the same position overwrite earlier ones, so the walls below replace
            // the air placed here.
            put(blocks, entry, rotation, cell, -1, floorMaterial);
            for (int y = 0; y < clearHeight; y++) {
                put(blocks, entry, rotation, cell, y, Material.AIR);
            }
            // Walkable cells, and the three cells directly behind the entry at z -1, keep only
            // floor and air, which leaves the doorway open.
            if (walk.contains(cell) || (cell.z == -1 && Math.abs(cell.x) <= 1)) {
                continue;
            }
            int height = switch (type) {
                // Cloud walls can be 0 to 4 high, so some ring cells stay open; keep walls are 4–6
                // high and vault walls 3–5.
                case CLOUD_RUINS -> random.nextInt(5);
                case NIGHTMARE_KEEP -> 4 + random.nextInt(3);
                case CRYSTAL_VAULT -> 3 + random.nextInt(3);
            };
            for (int y = 0; y < height; y++) {
                Material wall = switch (type) {
                    case CLOUD_RUINS -> random.nextInt(4) == 0 ? Material.CALCITE : Material.MOSSY_STONE_BRICKS;
                    case NIGHTMARE_KEEP -> y == height - 1 ? Material.CHISELED_POLISHED_BLACKSTONE : Material.POLISHED_BLACKSTONE_BRICKS;
                    // Vault walls are amethyst on z rows divisible by 3 and on the top block, and
                    // calcite otherwise.
                    case CRYSTAL_VAULT -> cell.z % 3 == 0 || y == height - 1
                            ? Material.AMETHYST_BLOCK : Material.CALCITE;
                };
                put(blocks, entry, rotation, cell, y, wall);
            }
        }

        if (type == DreamLayout.DungeonType.CRYSTAL_VAULT) {
            // Ribs are placed every 4 or 5 rows from z 4 to 28, and the step is redrawn after each
            // rib.
            for (int z = 4; z <= 28; z += 4 + random.nextInt(2)) {
                // With these start values, a row that has no walkable cells leaves right - left at
                // -200, so it is skipped below.
                int left = 100;
                int right = -100;
                for (Cell cell : walk) {
                    if (cell.z == z) {
                        left = Math.min(left, cell.x);
                        right = Math.max(right, cell.x);
                    }
                }
                // Rows with fewer than seven walkable cells get no rib.
                if (right - left < 6) {
                    continue;
                }
                for (int x = left; x <= right; x++) {
                    // The arch rises one block per cell from each side and caps at 7. For example,
                    // left -4 and right 4 give y 5 at x -4, y 6 at -3 and y 7 from -2 to 2, with
                    // glowstone at x 0.
                    int edge = Math.min(x - left, right - x);
                    put(blocks, entry, rotation, new Cell(x, z), Math.min(7, 5 + edge),
                            x == (left + right) / 2 ? Material.GLOWSTONE : Material.AMETHYST_BLOCK);
                }
            }
        }
        if (type == DreamLayout.DungeonType.CLOUD_RUINS) {
            // Cloud ruins mark the reward by replacing its floor block.
            put(blocks, entry, rotation, reward, -1, Material.GOLD_BLOCK);
        }

        // LinkedHashMap iterates in insertion order, so the voxel order is reproducible for a
        // seed.
        List<Voxel> voxels = blocks.entrySet().stream()
                .map(e -> new Voxel(e.getKey().x(), e.getKey().y(), e.getKey().z(), e.getValue()))
                .toList();
        // Both branches add the entry corridor, so the voxel list is non-empty and orElseThrow
        // cannot throw.
        int minX = voxels.stream().mapToInt(Voxel::x).min().orElseThrow();
        int maxX = voxels.stream().mapToInt(Voxel::x).max().orElseThrow();
        int minZ = voxels.stream().mapToInt(Voxel::z).min().orElseThrow();
        int maxZ = voxels.stream().mapToInt(Voxel::z).max().orElseThrow();
        String id = switch (type) {
            case CLOUD_RUINS -> "cloud-ruins";
            case NIGHTMARE_KEEP -> "nightmare-keep";
            case CRYSTAL_VAULT -> "crystal-vault";
        };
        // Anchors, reward and encounter are mapped at entry height, and side is always 0 here.
        DreamLayout.Dungeon dungeon = new DreamLayout.Dungeon(id, type, entry,
                anchors.stream().map(c -> world(entry, rotation, c, 0)).toList(),
                world(entry, rotation, reward, 0), world(entry, rotation, encounter, 0),
                new DreamLayout.Bounds(minX, maxX, minZ, maxZ), 0);
        return new Plan(dungeon, voxels, world(entry, rotation, new Cell(0, -2), 0));
    }

    private static Material floorMaterial(DreamLayout.DungeonType type, Random random) {
        return switch (type) {
            case CLOUD_RUINS -> random.nextInt(5) == 0 ? Material.CALCITE : Material.MOSSY_STONE_BRICKS;
            case NIGHTMARE_KEEP -> random.nextInt(4) == 0 ? Material.CRACKED_POLISHED_BLACKSTONE_BRICKS : Material.POLISHED_BLACKSTONE_BRICKS;
            case CRYSTAL_VAULT -> random.nextInt(4) == 0 ? Material.CALCITE : Material.STONE_BRICKS;
        };
    }

    /**
     * Adds each cell of the inclusive rectangle; the set absorbs duplicates, so overlapping rooms
     * and corridors merge.
     */
    private static void rectangle(Set<Cell> cells, int minX, int maxX, int minZ, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                cells.add(new Cell(x, z));
            }
        }
    }

    private static void put(Map<DreamLayout.BlockPos, Material> blocks, DreamLayout.BlockPos entry,
                            int rotation, Cell cell, int y, Material material) {
        blocks.put(world(entry, rotation, cell, y), material);
    }

    /**
     * Rotates a local cell by quarter turns and offsets it from the entry. Rotation 1 maps (x, z)
     * to (-z, x), so (0, 5) lands 5 blocks toward negative x. y is added to the entry height.
     */
    private static DreamLayout.BlockPos world(DreamLayout.BlockPos entry, int rotation, Cell cell, int y) {
        int offsetX = switch (rotation) {
            case 0 -> cell.x;
            case 1 -> -cell.z;
            case 2 -> -cell.x;
            default -> cell.z;
        };
        int offsetZ = switch (rotation) {
            case 0 -> cell.z;
            case 1 -> cell.x;
            case 2 -> -cell.z;
            default -> -cell.x;
        };
        return new DreamLayout.BlockPos(entry.x() + offsetX, entry.y() + y, entry.z() + offsetZ);
    }
}
