/*
 * Places deterministic decorative objects (mineral clusters, giant mushrooms, fallen trees and
 * boulder clusters) on a sampled surface around the origin. generate draws candidate positions
 * from one seeded Random and picks a shape builder by biome. Each builder fills a map from
 * relative points to materials, with y 0 as its bottom layer, and ground then turns that map into
 * world voxels resting on the surface or drops the candidate. Every builder draws from the same
 * Random in sequence, so adding or reordering any draw changes every later object for the same
 * seed.
 */
package at.brirotor.insomnia.dream.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;

/** Creates deterministic grounded objects for the dream world. */
final class DreamObjectGenerator {
    /** Sampled world surface. */
    interface Surface {
        /**
         * Returns the column's surface height on the layer chosen by upper; Integer.MIN_VALUE is
         * treated as no surface, which rejects a candidate or a whole object.
         */
        int height(int x, int z, boolean upper);

        /**
         * Biome id; generate treats 1, 2, 3 and 4 specially and gives any other value the default
         * mix of trees and boulders.
         */
        int biome(int x, int z);
    }

    /** One placed block in world coordinates. */
    record Voxel(int x, int y, int z, Material material) {}

    /** One object anchored to a supporting surface column. */
    record Feature(String kind, int x, int y, int z, boolean upper, List<Voxel> voxels) {
        /**
         * Copies voxels into an unmodifiable list, so later changes to the caller's list do not
         * reach the Feature.
         */
        Feature {
            voxels = List.copyOf(voxels);
        }
    }

    private DreamObjectGenerator() {}

    /** Generates a bounded set of grounded objects. */
    static List<Feature> generate(long seed, int density, Surface surface) {
        // Zero or negative density yields no objects; density above 100 is capped, so there are at
        // most 600 attempts (min(100, density) * 6), each placing at most one object.
        if (density <= 0) return List.of();
        Random random = new Random(seed ^ 0x672F4EAB922CB6D1L);
        List<Feature> features = new ArrayList<>();
        int attempts = Math.min(100, density) * 6;
        for (int index = 0; index < attempts; index++) {
            // Candidates fall in [-230, 230] on each axis; ground later rejects objects whose
            // blocks reach beyond 244 or come within 14 of the origin.
            int x = random.nextInt(461) - 230;
            int z = random.nextInt(461) - 230;
            boolean upper = random.nextBoolean();
            double patch = DreamTerrain.fractal(seed + 713L, x / 49.0, z / 49.0);
            // A higher fractal value raises the chance of keeping the candidate, which clusters
            // objects in patches; columns without a surface are skipped.
            if (random.nextDouble() > 0.57 + patch * 0.45
                    || surface.height(x, z, upper) == Integer.MIN_VALUE) continue;
            int biome = surface.biome(x, z);
            Map<Point, Material> shape = new LinkedHashMap<>();
            String kind;
            // Biomes 2 and 4 only ever get mineral clusters. In biomes 1 and 3 one draw gives a
            // mushroom below 0.38, a fallen tree up to 0.62 and boulders above that; in other
            // biomes trees take everything below 0.62.
            if (biome == 2 || biome == 4) {
                kind = "mineral-cluster";
                minerals(shape, random, biome);
            } else {
                double choice = random.nextDouble();
                if ((biome == 1 || biome == 3) && choice < 0.38) {
                    kind = "giant-mushroom";
                    mushroom(shape, random);
                } else if (choice < 0.62) {
                    kind = "fallen-tree";
                    fallenTree(shape, random, biome);
                } else {
                    kind = "boulder-cluster";
                    boulders(shape, random);
                }
            }
            // ground returns null when the object does not fit, and that attempt is simply lost.
            Feature feature = ground(kind, x, z, upper, shape, surface);
            if (feature != null) features.add(feature);
        }
        return List.copyOf(features);
    }

    /** Builds a slightly curved fallen trunk with occasional moss on top. */
    private static void fallenTree(Map<Point, Material> shape, Random random, int biome) {
        // Biome 1 gives dark oak, 3 gives birch and any other biome gives oak.
        Material wood = biome == 1 ? Material.DARK_OAK_WOOD
                : biome == 3 ? Material.BIRCH_WOOD : Material.OAK_WOOD;
        double angle = random.nextDouble() * Math.PI * 2.0;
        // The bend turns the heading by up to ±0.075 radians per step, curving the trunk; the
        // length is 5 to 12.
        double bend = (random.nextDouble() - 0.5) * 0.15;
        int length = 5 + random.nextInt(8);
        int px = 0;
        int pz = 0;
        for (int step = 0; step <= length; step++) {
            // Each step lies step blocks from the origin along the current heading, so angle 0
            // with no bend puts step 3 at (3, 0).
            int x = (int) Math.round(Math.cos(angle + bend * step) * step);
            int z = (int) Math.round(Math.sin(angle + bend * step) * step);
            // Walks from the previous point one axis at a time, x first, so consecutive trunk
            // cells share a face even when the heading runs diagonally.
            while (px != x || pz != z) {
                if (px != x) px += Integer.signum(x - px);
                else pz += Integer.signum(z - pz);
                put(shape, px, 0, pz, wood);
                if (step < length - 1) put(shape, px, 1, pz, wood);
            }
            put(shape, x, 0, z, wood);
            // The last two steps, and the walk to them, keep only the bottom layer, which tapers
            // the end.
            if (step < length - 1) put(shape, x, 1, z, wood);
            // Moss goes only on interior steps that still have the second layer, so it always
            // rests on wood and never sits on the tapered end.
            if (step > 1 && step < length - 1 && random.nextDouble() < 0.35)
                put(shape, x, 2, z, Material.MOSS_BLOCK);
        }
    }

    /** Builds a rounded connected boulder mass. */
    private static void boulders(Map<Point, Material> shape, Random random) {
        // The radius is 2 to 4; a stretch between 0.7 and 1.4 scales the z extent, making the mass
        // oval.
        int radius = 2 + random.nextInt(3);
        double stretch = 0.7 + random.nextDouble() * 0.7;
        long roughSeed = random.nextLong();
        for (int z = -radius; z <= radius; z++)
            for (int x = -radius; x <= radius; x++) {
                // distance reaches 1 at the ellipse edge, and cells outside get a negative height
                // and place nothing. At the centre, height is floor(2 or 3 plus noise times 0.7),
                // so the peak sits near y 2 or 3.
                double distance = (x * x) / (double) (radius * radius)
                        + (z * z) / (radius * radius * stretch);
                int height = (int) Math.floor((1.0 - distance) * (2 + random.nextInt(2))
                        + DreamTerrain.noise(roughSeed, x * 0.7, 0.0, z * 0.7) * 0.7);
                for (int y = 0; y <= height; y++) {
                    // Only a column's top cell can be moss; lower cells mix tuff and mossy
                    // cobblestone evenly.
                    Material material =
                            y == height && random.nextDouble() < 0.45
                                    ? Material.MOSS_BLOCK
                                    : random.nextBoolean() ? Material.TUFF : Material.MOSSY_COBBLESTONE;
                    put(shape, x, y, z, material);
                }
            }
        // A square foundation at the object's origin.
        for (int z = -1; z <= 1; z++)
            for (int x = -1; x <= 1; x++) put(shape, x, 0, z, Material.TUFF);
        // Keep only the blocks connected to the foundation.
        Set<Point> connected = new HashSet<>();
        ArrayDeque<Point> pending = new ArrayDeque<>();
        Point root = new Point(0, 0, 0);
        connected.add(root);
        pending.add(root);
        while (!pending.isEmpty()) {
            Point point = pending.removeFirst();
            // Only the six face neighbours count, so cells touching by an edge or corner alone are
            // dropped.
            for (Point neighbour : List.of(new Point(point.x - 1, point.y, point.z), new Point(point.x + 1, point.y, point.z),
                    new Point(point.x, point.y - 1, point.z), new Point(point.x, point.y + 1, point.z),
                    new Point(point.x, point.y, point.z - 1), new Point(point.x, point.y, point.z + 1))) {
                if (shape.containsKey(neighbour) && connected.add(neighbour)) pending.add(neighbour);
            }
        }
        // Removing keys through the key set view removes those entries from the shape map itself.
        shape.keySet().retainAll(connected);
    }

    /** Builds one large mushroom with a shaped canopy and occasional lights under its center. */
    private static void mushroom(Map<Point, Material> shape, Random random) {
        // The height is 4 to 7, the canopy radius 2 or 3, and the lean -1, 0 or 1 on each axis.
        int height = 4 + random.nextInt(4);
        int radius = 2 + random.nextInt(2);
        int leanX = random.nextInt(3) - 1;
        int leanZ = random.nextInt(3) - 1;
        for (int y = 0; y < height; y++) {
            // The upper half of the 2x2 stem shifts by the lean; for height 5, layers 2 to 4 are
            // shifted.
            int x = y >= height / 2 ? leanX : 0, z = y >= height / 2 ? leanZ : 0;
            for (int dz = 0; dz <= 1; dz++)
                for (int dx = 0; dx <= 1; dx++) {
                    put(shape, x + dx, y, z + dz, Material.MUSHROOM_STEM);
                }
        }
        Material cap = random.nextBoolean()
                ? Material.RED_MUSHROOM_BLOCK
                : Material.BROWN_MUSHROOM_BLOCK;
        double aspect = 0.8 + random.nextDouble() * 0.45;
        for (int dz = -radius; dz <= radius + 1; dz++)
            for (int dx = -radius; dx <= radius + 1; dx++) {
                // The ellipse is centred at (0.5, 0.5), so the cap sits centred on the 2x2 stem;
                // an aspect of 0.8 to 1.25 widens or narrows it along x.
                double ellipse = ((dx - 0.5) * (dx - 0.5)) / (radius * radius * aspect)
                        + ((dz - 0.5) * (dz - 0.5)) / (radius * radius);
                if (ellipse > 1.0) continue;
                // The cap starts on the stem's top layer and is thickest in the middle: ellipse 0
                // gives a top of height + 2, while cells near the rim round to height.
                int top = height + (int) Math.round((1.0 - ellipse) * 2.0);
                for (int y = height - 1; y <= top; y++) {
                    // Lights can appear only on the cap's lowest layer near its centre; because
                    // put replaces entries, this layer also overwrites the stem's top blocks under
                    // the cap.
                    Material material = y == height - 1 && ellipse < 0.45
                                    && random.nextDouble() < 0.16
                            ? Material.SHROOMLIGHT
                            : cap;
                    put(shape, leanX + dx, y, leanZ + dz, material);
                }
            }
    }

    /** Builds a rock mount with several leaning crystal columns. */
    private static void minerals(Map<Point, Material> shape, Random random, int biome) {
        // Biome 4 uses blackstone and quartz; any other biome uses basalt and amethyst.
        Material rock = biome == 4 ? Material.BLACKSTONE : Material.BASALT;
        Material mineral = biome == 4 ? Material.QUARTZ_BLOCK : Material.AMETHYST_BLOCK;
        // A round stone mount under the crystals.
        for (int z = -2; z <= 2; z++)
            for (int x = -2; x <= 2; x++) {
                // x² + z² ≤ 5 keeps 21 of the 25 cells, cutting only the four corners.
                if (x * x + z * z <= 5) put(shape, x, 0, z, rock);
            }
        // There are 3 to 6 columns, each rooted within one block of the centre, 4 to 11 tall, and
        // leaning 0.12 to 0.34 blocks per layer in a random direction.
        int count = 3 + random.nextInt(4);
        for (int index = 0; index < count; index++) {
            int bx = random.nextInt(3) - 1, bz = random.nextInt(3) - 1;
            int height = 4 + random.nextInt(8);
            double angle = random.nextDouble() * Math.PI * 2.0;
            double lean = 0.12 + random.nextDouble() * 0.22;
            for (int y = 0; y < height; y++) {
                int cx = bx + (int) Math.round(Math.cos(angle) * y * lean);
                int cz = bz + (int) Math.round(Math.sin(angle) * y * lean);
                // The cross-section is 3x3 except on the top two layers, which are single blocks
                // and form a pointed tip.
                int radius = y < height - 2 ? 1 : 0;
                for (int dz = -radius; dz <= radius; dz++)
                    for (int dx = -radius; dx <= radius; dx++) {
                        // The bottom layer uses rock, so each column base merges with the mount.
                        put(shape, cx + dx, y, cz + dz, y == 0 ? rock : mineral);
                    }
                // When the centre moves between layers, blocks at the previous centre and at the
                // corner between the two centres keep the layers face-connected; this matters most
                // on the single-block tip.
                if (y > 0) {
                    int previousX = bx + (int) Math.round(Math.cos(angle) * (y - 1) * lean);
                    int previousZ = bz + (int) Math.round(Math.sin(angle) * (y - 1) * lean);
                    put(shape, previousX, y, previousZ, mineral);
                    put(shape, cx, y, previousZ, mineral);
                }
            }
        }
    }

    /**
     * A later put at the same point replaces the material but keeps that point's first position in
     * the map's insertion order.
     */
    private static void put(Map<Point, Material> shape, int x, int y, int z, Material material) {
        shape.put(new Point(x, y, z), material);
    }

    /** Grounds an object and fills the gaps below its bottom cells down to the surface. */
    private static Feature ground(String kind, int x, int z, boolean upper,
            Map<Point, Material> shape, Surface surface) {
        // Surface heights are sampled once for each distinct column of the shape.
        Map<Column, Integer> heights = new LinkedHashMap<>();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Point point : shape.keySet()) {
            int wx = x + point.x;
            int wz = z + point.z;
            // Rejects the whole object if any block leaves the ±244 square or falls inside the
            // 14-block square around the origin.
            if (Math.abs(wx) > 244 || Math.abs(wz) > 244 || Math.max(Math.abs(wx), Math.abs(wz)) < 14) {
                return null;
            }
            Column column = new Column(point.x, point.z);
            if (heights.containsKey(column)) continue;
            int height = surface.height(wx, wz, upper);
            if (height == Integer.MIN_VALUE) return null;
            heights.put(column, height);
            min = Math.min(min, height);
            max = Math.max(max, height);
        }
        // An empty shape is rejected, and so is a spread of more than 3 between column heights, so
        // objects sit only on fairly flat ground.
        if (shape.isEmpty() || max - min > 3) return null;
        // The bottom layer rests one above the highest column. For example, columns at 64 and 66
        // give base 67, and the column at 64 gets support blocks at 65 and 66 in its bottom cell's
        // material.
        int base = max + 1;
        List<Voxel> voxels = new ArrayList<>();
        for (Map.Entry<Point, Material> entry : shape.entrySet()) {
            Point point = entry.getKey();
            int y = base + point.y;
            // Any block above 250 drops the whole object.
            if (y > 250) return null;
            voxels.add(new Voxel(x + point.x, y, z + point.z, entry.getValue()));
            if (point.y == 0) {
                int floor = heights.get(new Column(point.x, point.z));
                for (int support = floor + 1; support < base; support++) {
                    voxels.add(new Voxel(x + point.x, support, z + point.z, entry.getValue()));
                }
            }
        }
        return new Feature(kind, x, base, z, upper, voxels);
    }
    private record Point(int x, int y, int z) {}
    private record Column(int x, int z) {}
}
