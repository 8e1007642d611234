/*
 * Computes block layouts for a dream world's central hub, its towers and three styles of dungeon,
 * and passes every placement to a caller-supplied Writer instead of touching a world directly.
 * Each public method lays a footprint, clears air above it, adds ornaments and then clears
 * walkways. Several passes write the same position more than once, so the order of passes decides
 * which block stays if the writer keeps the latest one. The side argument only swaps a few accent
 * materials, and the private column helper builds the capped pillars used by every layout.
 */
package at.brirotor.insomnia.dream.world;

import static at.brirotor.insomnia.dream.world.DreamWorldGenerator.FLOOR_Y;

import org.bukkit.Material;

/**
 * Block layouts for the dream structures. Every method only emits blocks through the given writer.
 */
public final class DreamArchitecture {

    /**
     * The private constructor keeps outside code from making instances; every layout is a static
     * method.
     */
    private DreamArchitecture() {
    }

    /**
     * Receives each placement in call order, with y as a fixed absolute height; later calls for
     * the same x, y, z arrive after earlier ones, and the layouts rely on that to overwrite
     * blocks.
     */
    @FunctionalInterface
    public interface Writer {
        void set(int x, int y, int z, Material material);
    }

    /**
     * A palette shared by all layouts, so one swap here changes the look of every structure.
     */
    private static final Material IVORY = Material.SMOOTH_QUARTZ;
    private static final Material PALE = Material.CALCITE;
    private static final Material TRIM = Material.WAXED_OXIDIZED_COPPER;
    private static final Material GOLD = Material.GOLD_BLOCK;
    private static final Material CYAN = Material.CYAN_STAINED_GLASS;
    private static final Material PURPLE = Material.PURPUR_BLOCK;

    /**
     * Centred on x = z = 0: a disc of radius 16 is tiled by distance bands, then moss, pillars, a
     * lantern pad and a spire are written over it, and a final air pass keeps the middle open.
     */
    public static void hub(int side, Writer w) {
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                double r = Math.hypot(x, z);
                if (r > 16.0D) {
                    continue;
                }
                // Bands by distance r from the centre: above 14.6 the rim is copper trim, from
                // 13.5 to 14.6 chiseled quartz, and ivory inside that.
                Material tile = r > 14.6D ? TRIM : r > 13.5D ? Material.CHISELED_QUARTZ_BLOCK : IVORY;
                // Inside r 5 the band is replaced: cells off the diagonals with r up to 3.6 get
                // calcite, while the diagonals and the ring from 3.6 to 5 stay purpur, e.g. (3, 1)
                // at r 3.16 is calcite, (2, 2) and (4, 0) are purpur.
                if (r < 5.0D) {
                    // Calcite/purpur compass rose at the centre.
                    tile = (Math.abs(x) != Math.abs(z) && r <= 3.6D) ? PALE : PURPLE;
                }
                w.set(x, FLOOR_Y, z, tile);
                // Moss patches with tulips on the outer ring.
                if (r > 12.0D && r < 14.0D && Math.abs(x) > 5 && Math.abs(z) > 5) {
                    // Overwrites the band tile just set, only in the four corner arcs where both
                    // |x| and |z| exceed 5.
                    w.set(x, FLOOR_Y, z, Material.MOSS_BLOCK);
                    // A tulip needs x + z divisible by 4, e.g. (-9, 9) with r about 12.73 and sum
                    // 0 gets one.
                    if ((x + z) % 4 == 0) {
                        w.set(x, 97, z, Material.PINK_TULIP);
                    }
                }
            }
        }
        // Four diagonal pillars, each with lanterns.
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                // At (±10, ±10) each pillar stands at r about 14.14, in the chiseled quartz band.
                int x = sx * 10;
                int z = sz * 10;
                column(w, x, 97, z, 6, Material.QUARTZ_PILLAR, TRIM);
                w.set(x, 104, z, Material.SEA_LANTERN);
                w.set(x, 105, z, Material.CHISELED_QUARTZ_BLOCK);
                // One step further out along the diagonal, beside the shaft at y 98.
                w.set(x + sx, 98, z + sz, Material.SEA_LANTERN);
            }
        }
        // Lantern-lit pad at (-7, 7) with a glass centre and ivory rim.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Keeps cells within squared distance 10 of the pad centre, e.g. (3, 1) with 9 + 1
                // = 10 stays and (3, 2) is dropped.
                if (dx * dx + dz * dz > 10) {
                    continue;
                }
                int x = -7 + dx;
                int z = 7 + dz;
                w.set(x, FLOOR_Y, z, Material.SEA_LANTERN);
                // Cells with |dx| + |dz| above 3 form the ivory rim, e.g. (3, 1); nearer cells
                // like (2, 1) get cyan glass.
                w.set(x, 97, z, Math.abs(dx) + Math.abs(dz) > 3 ? IVORY : CYAN);
            }
        }
        // Spire above the pad; its material depends on the side.
        for (int y = 98; y <= 104; y++) {
            // A five-block plus shape for y 98 to 100, then a single block for y 101 to 104.
            int r = y <= 100 ? 1 : 0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= 1) {
                        w.set(-7 + dx, y, 7 + dz, side == 0 ? Material.AMETHYST_BLOCK : CYAN);
                    }
                }
            }
        }
        // Caps the spire one above its last layer.
        w.set(-7, 105, 7, Material.SEA_LANTERN);
        // Keep the centre column unobstructed.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 97; y <= 99; y++) {
                    // Written last, so these 5 by 5 columns at y 97 to 99 end as air even where
                    // earlier passes touched them.
                    w.set(x, y, z, Material.AIR);
                }
            }
        }
    }

    /**
     * Builds around (towerX, towerZ): landing, corner columns and arches, tapering body, crystal,
     * window, then the button area; the shared Writer order lets later parts replace cleared air.
     */
    public static void tower(int side, int towerX, int towerZ, Writer w) {
        // Landing floor with cleared space above and glass panes at the corners.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                // Chebyshev radius picks the trim edge at 6, while the |dx| + |dz| above 10 test
                // cuts the square's corners, e.g. (6, 5) is skipped but (6, 4) kept.
                int radius = Math.max(Math.abs(dx), Math.abs(dz));
                if (Math.abs(dx) + Math.abs(dz) > 10) {
                    continue;
                }
                w.set(towerX + dx, 95, towerZ + dz, Material.CHISELED_QUARTZ_BLOCK);
                // Calcite where |dx| + |dz| is a multiple of 4, giving diagonal stripes; ivory
                // elsewhere inside the trim edge.
                w.set(towerX + dx, FLOOR_Y, towerZ + dz,
                        radius == 6 ? TRIM : (Math.abs(dx) + Math.abs(dz)) % 4 == 0 ? PALE : IVORY);
                for (int y = 97; y <= 115; y++) {
                    w.set(towerX + dx, y, towerZ + dz, Material.AIR);
                }
                // Per quadrant this picks five glass columns on ring 5, e.g. (5, 3), (5, 5) and
                // (3, 5).
                if (radius == 5 && Math.abs(dx) > 2 && Math.abs(dz) > 2) {
                    for (int y = 97; y <= 105; y++) {
                        w.set(towerX + dx, y, towerZ + dz, Material.LIGHT_BLUE_STAINED_GLASS);
                    }
                }
            }
        }
        // Corner columns with lanterns, joined by raised arches.
        for (int dx : new int[]{-4, 4}) {
            for (int dz : new int[]{-4, 4}) {
                // Height 10 puts caps at y 97 and 107, so the lantern at 108 and quartz at 109 sit
                // above the top cap.
                column(w, towerX + dx, 97, towerZ + dz, 10, Material.QUARTZ_PILLAR, TRIM);
                w.set(towerX + dx, 108, towerZ + dz, Material.SEA_LANTERN);
                w.set(towerX + dx, 109, towerZ + dz, Material.CHISELED_QUARTZ_BLOCK);
            }
        }
        for (int a = -4; a <= 4; a++) {
            // Arch height peaks mid-span: a = 0 gives y 108, |a| = 1 gives 107, |a| = 2 gives 106,
            // and |a| from 3 on stays at 105, so the ends land on the column shafts.
            int rise = 3 - Math.min(3, Math.abs(a));
            w.set(towerX + a, 105 + rise, towerZ - 4, IVORY);
            w.set(towerX + a, 105 + rise, towerZ + 4, IVORY);
            w.set(towerX - 4, 105 + rise, towerZ + a, IVORY);
            w.set(towerX + 4, 105 + rise, towerZ + a, IVORY);
        }
        // Tapering tower body with alternating trim layers.
        for (int y = 109; y <= 116; y++) {
            // Radius shrinks from 5 at y 109 to 2 at y 112 and stays 1 up to 116; the r + 2
            // diamond test trims only the larger layers, e.g. (5, 3) at r 5 fails.
            int r = Math.max(1, 5 - (y - 109));
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= r + 2) {
                        w.set(towerX + dx, y, towerZ + dz, y % 2 == 0 ? TRIM : IVORY);
                    }
                }
            }
        }
        // Amethyst crystal above the body with a lantern band at its middle.
        for (int dy = -4; dy <= 4; dy++) {
            // Radius (4 - |dy|) / 2 gives 2 at dy 0, 1 for |dy| 1 or 2, and 0 at the tips, so the
            // crystal spans y 117 to 125.
            int r = (4 - Math.abs(dy)) / 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= r) {
                        w.set(towerX + dx, 121 + dy, towerZ + dz, dy == 0 ? Material.SEA_LANTERN : Material.AMETHYST_BLOCK);
                    }
                }
            }
        }
        // Window of lanterns and cyan glass.
        for (int y = 99; y <= 104; y++) {
            // Widths 5, 3, 1, 1, 3, 5 from y 99 to 104 form an hourglass in the z - 2 plane, with
            // its centre column lanterns.
            int r = y == 99 || y == 104 ? 2 : y == 100 || y == 103 ? 1 : 0;
            for (int dx = -r; dx <= r; dx++) {
                w.set(towerX + dx, y, towerZ - 2, dx == 0 ? Material.SEA_LANTERN : CYAN);
            }
        }
        // Button with its lantern, and a marker block that shows the tower's side.
        w.set(towerX, 97, towerZ - 1, Material.SEA_LANTERN);
        w.set(towerX, 98, towerZ - 1, Material.CHISELED_QUARTZ_BLOCK);
        // The button sits on the tower centre, backed by the quartz block at z - 1.
        w.set(towerX, 98, towerZ, Material.STONE_BUTTON);
        // Gold for side 0, amethyst for any other side.
        w.set(towerX - 2, 97, towerZ - 2, side == 0 ? GOLD : Material.AMETHYST_BLOCK);
        w.set(towerX, FLOOR_Y, towerZ + 2, Material.SEA_LANTERN);
        // Clears a three-wide passage from z + 1 to z + 4 in front of the button, leaving the
        // button cell itself untouched.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = 1; dz <= 4; dz++) {
                for (int y = 97; y <= 99; y++) {
                    w.set(towerX + dx, y, towerZ + dz, Material.AIR);
                }
            }
        }
    }

    /**
     * Clears a 45 by 45 area up to y 132, lays a type-specific floor with perimeter walls, adds
     * the type's features, then cuts walkways and places four marker blocks last so nothing covers
     * them.
     */
    public static void dungeon(int side, int cx, int cz, DreamLayout.DungeonType type, Writer w) {
        Material stone = type == DreamLayout.DungeonType.NIGHTMARE_KEEP ? Material.POLISHED_BLACKSTONE_BRICKS : IVORY;
        for (int dx = -22; dx <= 22; dx++) {
            for (int dz = -22; dz <= 22; dz++) {
                // Air is written before the corner test, so the skipped corner cells are still
                // cleared.
                for (int y = 97; y <= 132; y++) {
                    w.set(cx + dx, y, cz + dz, Material.AIR);
                }
                // Drops cells with |dx| + |dz| above 36, e.g. (22, 15) at 37.
                if (Math.abs(dx) + Math.abs(dz) > 36) {
                    continue;
                }
                Material floor = stone;
                if (type == DreamLayout.DungeonType.CRYSTAL_VAULT) {
                    // Amethyst rings where |dx| + |dz| is 0, 9, 18, 27 or 36.
                    floor = (Math.abs(dx) + Math.abs(dz)) % 9 == 0 ? Material.AMETHYST_BLOCK : PALE;
                } else if (type == DreamLayout.DungeonType.CLOUD_RUINS) {
                    // Mossy bricks where the squared distance leaves a remainder below 3 when
                    // divided by 17, e.g. (1, 1) gives 2.
                    floor = (dx * dx + dz * dz) % 17 < 3 ? Material.MOSSY_STONE_BRICKS : IVORY;
                } else if ((int) Math.hypot(dx, dz) % 6 == 0) {
                    floor = Material.POLISHED_BASALT;
                }
                w.set(cx + dx, FLOOR_Y, cz + dz, floor);
                if (Math.abs(dx) == 22 || Math.abs(dz) == 22) {
                    // Walls need both offsets above 3, leaving a seven-wide opening in the middle
                    // of each side.
                    if (Math.abs(dx) > 3 && Math.abs(dz) > 3) {
                        for (int y = 97; y <= 99; y++) {
                            w.set(cx + dx, y, cz + dz, stone);
                        }
                    }
                }
            }
        }
        switch (type) {
            case CLOUD_RUINS -> cloud(w, cx, cz);
            case CRYSTAL_VAULT -> vault(w, cx, cz);
            case NIGHTMARE_KEEP -> keep(w, cx, cz);
        }
        // Clear a cross-shaped walkway through the centre and small pads around the marker blocks.
        for (int t = -22; t <= 22; t++) {
            for (int k = -2; k <= 2; k++) {
                for (int y = 97; y <= 100; y++) {
                    w.set(cx + t, y, cz + k, Material.AIR);
                    w.set(cx + k, y, cz + t, Material.AIR);
                }
            }
        }
        // The pads match the four marker positions placed below.
        for (int[] p : new int[][]{{-11, -4}, {11, 4}, {15, 0}, {0, 0}}) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int y = 97; y <= 100; y++) {
                        w.set(cx + p[0] + dx, y, cz + p[1] + dz, Material.AIR);
                    }
                }
            }
        }
        w.set(cx - 11, FLOOR_Y, cz - 4, Material.GOLD_BLOCK);
        w.set(cx + 11, FLOOR_Y, cz + 4, Material.DIAMOND_BLOCK);
        w.set(cx + 15, FLOOR_Y, cz, Material.CHISELED_QUARTZ_BLOCK);
        w.set(cx, FLOOR_Y, cz, Material.SEA_LANTERN);
    }

    private static void cloud(Writer w, int cx, int cz) {
        for (int dz : new int[]{-17, 17}) {
            for (int dx : new int[]{-17, -8, 8, 17}) {
                // Only the column at (-8, 17) is short, with its top cap at y 102 instead of 106.
                int h = dx == -8 && dz == 17 ? 5 : 9;
                column(w, cx + dx, 97, cz + dz, h, Material.QUARTZ_PILLAR, TRIM);
                if (h == 9) {
                    w.set(cx + dx, 107, cz + dz, Material.SEA_LANTERN);
                }
            }
        }
        for (int dz : new int[]{-17, 17}) {
            for (int a = -17; a <= 17; a++) {
                // Skips a from -11 to -5 on the z + 17 row, leaving a seven-wide gap centred on
                // the short column.
                if (dz == 17 && a > -12 && a < -4) {
                    continue; // gap in the colonnade above the short column
                }
                if (Math.abs(a) != 8 && Math.abs(a) != 17) {
                    w.set(cx + a, 107, cz + dz, IVORY); // the column tops keep their sea lanterns
                }
                w.set(cx + a, 108, cz + dz, TRIM);
            }
        }
        // Four 9 by 7 beds centred at (±12, ±12), bordered by moss with light blue glass inside.
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        int x = cx + sx * 12 + dx;
                        int z = cz + sz * 12 + dz;
                        w.set(x, FLOOR_Y, z, Math.abs(dx) == 4 || Math.abs(dz) == 3
                                ? Material.MOSS_BLOCK : Material.LIGHT_BLUE_STAINED_GLASS);
                        // Tulips stand on the moss at the two x ends where dz is even, three per
                        // end.
                        if (Math.abs(dx) == 4 && dz % 2 == 0) {
                            w.set(x, 97, z, Material.PINK_TULIP);
                        }
                    }
                }
            }
        }
    }

    private static void vault(Writer w, int cx, int cz) {
        for (int dz = -20; dz <= 20; dz++) {
            for (int dx = -18; dx <= 18; dx++) {
                double n = (dx * dx) / 324.0D;
                // An elliptical barrel roof: dx = 0 gives y 117, dx = ±9 gives y 116 and dx = ±18
                // gives y 108.
                int y = 108 + (int) Math.round(9.0D * Math.sqrt(Math.max(0.0D, 1.0D - n)));
                // Ivory ribs at dz 0, ±8 and ±16, with glass panels between them.
                w.set(cx + dx, y, cz + dz, dz % 8 == 0 ? IVORY : Material.PURPLE_STAINED_GLASS);
            }
        }
        for (int dz : new int[]{-20, -12, -4, 4, 12, 20}) {
            for (int sx : new int[]{-1, 1}) {
                // Height 11 puts the amethyst top cap at y 108, where it replaces the roof's edge
                // row.
                column(w, cx + sx * 18, 97, cz + dz, 11, Material.QUARTZ_PILLAR, Material.AMETHYST_BLOCK);
                w.set(cx + sx * 16, 100, cz + dz, Material.SEA_LANTERN);
            }
        }
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                for (int y = 97; y <= 105; y++) {
                    // Each cluster narrows from a 5 by 5 with cut corners at y 97 to 100, to 3 by
                    // 3 up to 103, to one block at 104 and 105.
                    int r = y < 101 ? 2 : y < 104 ? 1 : 0;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.abs(dx) + Math.abs(dz) <= r + 1) {
                                w.set(cx + sx * 13 + dx, y, cz + sz * 13 + dz, Material.AMETHYST_BLOCK);
                            }
                        }
                    }
                    // Replaces the amethyst written at the cluster tip a moment earlier.
                    if (y == 105) {
                        w.set(cx + sx * 13, y, cz + sz * 13, Material.SEA_LANTERN);
                    }
                }
            }
        }
    }

    private static void keep(Writer w, int cx, int cz) {
        Material dark = Material.POLISHED_BLACKSTONE_BRICKS;
        for (int dx = -22; dx <= 22; dx++) {
            for (int dz = -22; dz <= 22; dz++) {
                // Taking the larger of the Chebyshev distance and three quarters of |dx| + |dz|
                // makes r = 20 an octagon: e.g. (20, 7) gives 20, (20, 8) gives 21, and (14, 13)
                // gives 20 on a cut corner.
                int r = Math.max(Math.max(Math.abs(dx), Math.abs(dz)), (Math.abs(dx) + Math.abs(dz)) * 3 / 4);
                if (r == 20 && Math.abs(dx) > 3 && Math.abs(dz) > 3) {
                    for (int y = 97; y <= 104; y++) {
                        w.set(cx + dx, y, cz + dz, dark);
                    }
                }
                // This test has no gap condition, so crenels also sit above the side openings.
                if (r == 20 && (dx + dz) % 3 == 0) {
                    w.set(cx + dx, 105, cz + dz, Material.CHISELED_POLISHED_BLACKSTONE);
                }
            }
        }
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                int tx = cx + 15 * sx;
                int tz = cz + 15 * sz;
                for (int y = 97; y <= 113; y++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        for (int dz = -3; dz <= 3; dz++) {
                            // Only the outer ring of each 7 by 7 tower is walled; basalt bands
                            // appear at y 100, 105 and 110.
                            if (Math.abs(dx) == 3 || Math.abs(dz) == 3) {
                                w.set(tx + dx, y, tz + dz, y % 5 == 0 ? Material.POLISHED_BASALT : dark);
                            }
                            // Covers the whole 7 by 7 at the top, including ring blocks just
                            // written.
                            if (y == 113) {
                                w.set(tx + dx, y, tz + dz, Material.GILDED_BLACKSTONE);
                            }
                        }
                    }
                }
                // Offsets -3, -1, 1, 3 place 16 posts on the roof.
                for (int dx = -3; dx <= 3; dx += 2) {
                    for (int dz = -3; dz <= 3; dz += 2) {
                        w.set(tx + dx, 114, tz + dz, dark);
                    }
                }
                w.set(tx, 115, tz, Material.SHROOMLIGHT);
                w.set(tx, 116, tz, Material.CHISELED_POLISHED_BLACKSTONE);
            }
        }
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                w.set(cx + sx * 8, FLOOR_Y, cz + sz * 8, Material.SHROOMLIGHT);
                // Shroomlights in the floor at (±8, ±8), each with a light block four layers
                // above.
                w.set(cx + sx * 8, 101, cz + sz * 8, Material.LIGHT);
            }
        }
        for (int t : new int[]{-8, 8}) {
            // These columns stand on the z - 20 wall line and are written after it, so their caps
            // and shafts replace wall blocks there.
            column(w, cx + t, 97, cz - 20, 8, dark, Material.GILDED_BLACKSTONE);
            w.set(cx + t, 106, cz - 20, Material.SHROOMLIGHT);
        }
    }

    /**
     * Writes plus-shaped caps of five blocks at y and y + height, with a one-block shaft between
     * them; height 6 from y 97 gives caps at 97 and 103.
     */
    private static void column(Writer w, int x, int y, int z, int height, Material shaft, Material cap) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (Math.abs(dx) + Math.abs(dz) <= 1) {
                    w.set(x + dx, y, z + dz, cap);
                    w.set(x + dx, y + height, z + dz, cap);
                }
            }
        }
        for (int dy = 1; dy < height; dy++) {
            w.set(x, y + dy, z, shaft);
        }
    }
}
