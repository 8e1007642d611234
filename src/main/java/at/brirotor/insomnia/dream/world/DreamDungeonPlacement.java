/*
 * Places one dungeon of each type, in enum order, on a surface given by height and biome
 * callbacks, and traces a walking trail from the origin to each. For each type, a template plan is
 * scored at 4-block grid positions and tried best first, first with a floor-height tolerance of 6
 * and then 10. A site must stay inside ±238, keep clear of the central square and of earlier
 * dungeons, stand on ground with no earlier trail, and keep its approach reachable by a
 * breadth-first search that treats the new and earlier dungeons as walls. Each chosen site's
 * bounds and trail constrain later types, so the type order changes the results.
 */
package at.brirotor.insomnia.dream.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Deterministic surface-reachable placement for the three generated dungeon plans. */
final class DreamDungeonPlacement {
    /**
     * Coordinates run from -244 to 244, so SIZE is 489 cells per side.
     */
    private static final int LIMIT = 244;
    private static final int SIZE = LIMIT * 2 + 1;

    /**
     * height returns the top block y, and Integer.MIN_VALUE is treated as impassable ground. biome
     * returns a number compared with each type's desired value.
     */
    interface Surface {
        int height(int x, int z);

        int biome(int x, int z);
    }

    /**
     * The trail is ordered from the origin's neighbour to the approach point, and each position
     * sits one block above the surface.
     */
    record Site(DreamDungeonGenerator.Plan plan, List<DreamLayout.BlockPos> trail) {
        Site {
            trail = List.copyOf(trail);
        }
    }

    private record Candidate(int x, int z, double score) {
    }

    private DreamDungeonPlacement() {
    }

    static List<Site> generate(long seed, Surface surface) {
        List<Site> sites = new ArrayList<>();
        List<DreamLayout.Bounds> occupied = new ArrayList<>();
        Set<Integer> existingTrails = new HashSet<>();
        for (DreamLayout.DungeonType type : DreamLayout.DungeonType.values()) {
            DreamDungeonGenerator.Plan template = DreamDungeonGenerator.generate(
                    seed, type, new DreamLayout.BlockPos(0, 1, 0));
            // With entry y 1, floor blocks land at y 0, while air, walls and ribs start at y 1 or
            // higher; this filter keeps exactly the floor layer.
            List<DreamDungeonGenerator.Voxel> floors = template.voxels().stream().filter(v -> v.y() == 0).toList();
            int[] reachable = survey(surface, occupied);
            List<Candidate> candidates = new ArrayList<>();
            // The desired biome number is 0 for cloud ruins, 2 for the crystal vault and 4 for the
            // keep.
            int desired = type == DreamLayout.DungeonType.CLOUD_RUINS ? 0
                    : type == DreamLayout.DungeonType.CRYSTAL_VAULT ? 2 : 4;
            for (int x = -208; x <= 208; x += 4) {
                for (int z = -208; z <= 208; z += 4) {
                    // Skips candidates whose x and z are both within 39 blocks of the origin.
                    if (Math.max(Math.abs(x), Math.abs(z)) < 40) {
                        continue;
                    }
                    int ax = x + template.approach().x();
                    int az = z + template.approach().z();
                    if (!inside(ax, az) || reachable[index(ax, az)] == -1) {
                        continue;
                    }
                    // A biome match adds a flat 1000 to a seeded noise term that differs per type.
                    double score = (surface.biome(x, z) == desired ? 1000 : 0)
                            + DreamTerrain.noise(seed + 1011L + type.ordinal(), x * 0.71, 0, z * 0.71) * 100;
                    candidates.add(new Candidate(x, z, score));
                }
            }
            // Candidates are sorted highest score first; the sort is stable, so equal scores keep
            // their grid order.
            candidates.sort(Comparator.comparingDouble(Candidate::score).reversed());
            Site selected = null;
            for (int grade : new int[]{6, 10}) {
                for (Candidate c : candidates) {
                    DreamLayout.Bounds b = template.dungeon().bounds();
                    DreamLayout.Bounds bounds = new DreamLayout.Bounds(b.minX() + c.x, b.maxX() + c.x,
                            b.minZ() + c.z, b.maxZ() + c.z);
                    // Rejects bounds that pass ±238, that come within 3 blocks of the central
                    // 41x41 square, or that come within 5 blocks of an earlier dungeon.
                    if (bounds.minX() < -238 || bounds.maxX() > 238 || bounds.minZ() < -238
                            || bounds.maxZ() > 238 || overlap(bounds, new DreamLayout.Bounds(-20, 20, -20, 20), 3)
                            || occupied.stream().anyMatch(other -> overlap(bounds, other, 5))) {
                        continue;
                    }
                    int ax = c.x + template.approach().x();
                    int az = c.z + template.approach().z();
                    // The surface under the approach is the reference height, and entry y is set
                    // one above it.
                    int floor = surface.height(ax, az);
                    boolean valid = true;
                    for (DreamDungeonGenerator.Voxel v : floors) {
                        int x = c.x + v.x();
                        int z = c.z + v.z();
                        int top = surface.height(x, z);
                        // Every floor column needs ground within the grade of the reference height
                        // and must not lie on an earlier trail.
                        if (top == Integer.MIN_VALUE || Math.abs(top - floor) > grade
                                || existingTrails.contains(index(x, z))) {
                            valid = false;
                            break;
                        }
                    }
                    if (!valid) {
                        continue;
                    }
                    List<DreamLayout.Bounds> blocked = new ArrayList<>(occupied);
                    blocked.add(bounds);
                    // This second survey blocks the new bounds too, so the approach must still be
                    // reachable around the dungeon and the trail never crosses any dungeon.
                    int[] parents = survey(surface, blocked);
                    if (parents[index(ax, az)] == -1) {
                        continue;
                    }
                    List<DreamLayout.BlockPos> trail = new ArrayList<>();
                    // Follows parent links from the approach back to the origin, decoding each
                    // index; the origin itself is left out.
                    for (int p = index(ax, az); p != index(0, 0); p = parents[p]) {
                        int x = p / SIZE - LIMIT;
                        int z = p % SIZE - LIMIT;
                        trail.add(new DreamLayout.BlockPos(x, surface.height(x, z) + 1, z));
                    }
                    Collections.reverse(trail);
                    // Regenerated at the real entry, this plan matches the template shifted by the
                    // candidate offset and the floor height.
                    DreamDungeonGenerator.Plan plan = DreamDungeonGenerator.generate(
                            seed, type, new DreamLayout.BlockPos(c.x, floor + 1, c.z));
                    selected = new Site(plan, trail);
                    break;
                }
                if (selected != null) {
                    break;
                }
            }
            if (selected == null) {
                throw new IllegalStateException("No supported reachable dungeon site for " + type + " seed " + seed);
            }
            sites.add(selected);
            // The chosen bounds and trail cells become obstacles for the remaining types.
            occupied.add(selected.plan.dungeon().bounds());
            for (DreamLayout.BlockPos p : selected.trail) {
                existingTrails.add(index(p.x(), p.z()));
            }
        }
        return List.copyOf(sites);
    }

    /**
     * Breadth-first search from the origin across the square. It steps to the four neighbours
     * whose height differs by at most 1, skipping impassable cells and cells inside any blocked
     * bounds. It returns each reached cell's parent index, with the origin as its own parent and
     * -1 for unreached cells, so each traced path is shortest in steps.
     */
    private static int[] survey(Surface surface, List<DreamLayout.Bounds> blocked) {
        int[] parent = new int[SIZE * SIZE];
        Arrays.fill(parent, -1);
        // A cell's parent is set before it is queued, so each cell enters the queue at most once
        // and a grid-sized queue cannot overflow.
        int[] queue = new int[parent.length];
        int read = 0;
        int write = 0;
        int origin = index(0, 0);
        parent[origin] = origin;
        queue[write++] = origin;
        while (read < write) {
            int current = queue[read++];
            int x = current / SIZE - LIMIT;
            int z = current % SIZE - LIMIT;
            int top = surface.height(x, z);
            for (int direction = 0; direction < 4; direction++) {
                int nx = x + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
                int nz = z + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
                if (!inside(nx, nz) || parent[index(nx, nz)] != -1) {
                    continue;
                }
                int next = surface.height(nx, nz);
                if (next == Integer.MIN_VALUE || Math.abs(next - top) > 1) {
                    continue;
                }
                boolean denied = false;
                for (DreamLayout.Bounds bounds : blocked) {
                    if (bounds.contains(nx, nz)) {
                        denied = true;
                        break;
                    }
                }
                if (!denied) {
                    parent[index(nx, nz)] = current;
                    queue[write++] = index(nx, nz);
                }
            }
        }
        return parent;
    }

    /**
     * True when a and b, grown by margin on every side, share a cell; the edges are inclusive.
     */
    private static boolean overlap(DreamLayout.Bounds a, DreamLayout.Bounds b, int margin) {
        return a.minX() <= b.maxX() + margin && a.maxX() >= b.minX() - margin
                && a.minZ() <= b.maxZ() + margin && a.maxZ() >= b.minZ() - margin;
    }

    private static boolean inside(int x, int z) {
        return Math.abs(x) <= LIMIT && Math.abs(z) <= LIMIT;
    }

    /**
     * Row-major index with x as the row: (-244, -244) is 0 and (0, 0) is 244*489+244 = 119560.
     */
    private static int index(int x, int z) {
        return (x + LIMIT) * SIZE + z + LIMIT;
    }
}
