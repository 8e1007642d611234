/*
 * Pure geometry and block-choice rules for the afterimage, with no world access. offsets lists
 * every integer offset, within a horizontal square of radius 10 and height ±2, that placeable
 * accepts for a yaw. placeable combines a horizontal distance band, a residual-angle band from
 * angleOff and a minimum sideDistance from the view line. angle3d and vanishes decide when a shown
 * afterimage disappears, and blockFor maps the ground type and a roll to a block data string.
 */
package at.brirotor.insomnia.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the afterimage may appear and what it looks like.
 *
 * Spots lie to the side of the horizontal view direction: within a horizontal
 * distance band, within a residual-angle band, away from the view line, and
 * within a small height difference.
 */
public final class AfterimageSpots {

    private AfterimageSpots() {}

    /** Horizontal distance band from the player. */
    public static final double MIN_DISTANCE = 4.0;
    public static final double MAX_DISTANCE = 10.0;

    /**
     * Residual angle around the view direction: never in the cone ahead,
     * but not so far to the side that one would have to turn his head deliberately.
     */
    public static final double MIN_ANGLE = 40.0;
    public static final double MAX_ANGLE = 75.0;

    /** Minimum perpendicular distance from the view line. */
    public static final double MIN_SIDE_DISTANCE = 2.5;

    /** View angle below which a shown afterimage counts as looked at. */
    public static final double LOOKED_AT_ANGLE = 25.0;

    /** Horizontal closeness that also counts as looked-at. */
    public static final double VANISH_DISTANCE = 2.5;

    /** Maximum height difference. */
    public static final int MAX_DY = 2;

    /** Residual angle in degrees, around the horizontal view direction. */
    public static double angleOff(double dx, double dz, float yaw) {
        // In Bukkit's yaw convention, yaw 0 looks toward +z, giving (lx, lz) = (0, 1), and yaw 90
        // gives (-1, 0), toward -x.
        double rad = Math.toRadians(yaw);
        double lx = -Math.sin(rad); 
        double lz = Math.cos(rad); //horizontal view direction (y ignored)
        double length = Math.hypot(dx, dz);

        // A zero offset has no direction, so it returns 0, which placeable rejects as inside the
        // forward cone.
        if (length < 1e-9) return 0.0;
        // Cosine between the offset and the unit view direction, clamped before acos because
        // rounding can push it past ±1 and give NaN; for yaw 0, dx 4 and dz 3, cos is 0.6, about
        // 53.1 degrees.
        double cos = (dx * lx + dz * lz) / length;
        return Math.toDegrees(Math.acos(Math.max(-1.0,Math.min(1.0,cos))));
    }

    /** Horizontal distance from the view line; behind the player it is the plain
     *  horizontal distance. */
    public static double sideDistance(double dx, double dz, float yaw) {

        double rad = Math.toRadians(yaw), lx = -Math.sin(rad), lz = Math.cos(rad);

        // along is the projection onto the view direction; at or below 0 the spot is level with or
        // behind the player.
        double along = dx * lx + dz *lz;
        if (along <= 0.0) return Math.hypot(dx, dz);
        // Magnitude of the 2D cross product, that is, the perpendicular distance; for yaw 0, dx 3
        // and dz 4, along is 4 and side is 3.
        return Math.abs(dx * lz - dz * lx);
    }

    /** Whether an afterimage may be placed at a given offset, for yaw; pure and table-testable. */
    public static boolean placeable(int dx, int dy, int dz, float yaw) {
        double distance = Math.hypot(dx, dz);

        // Integer offsets are measured horizontally here, and dy is checked separately.
        if (distance < MIN_DISTANCE || distance > MAX_DISTANCE) {
            return false;
        }
        if (Math.abs(dy) > MAX_DY) {
            return false;
        }
        // For yaw 0, (dx, dz) = (3, 4) has distance 5 but an angle of about 36.9, below MIN_ANGLE,
        // so it is rejected; (4, 3) has an angle of about 53.1 and a side distance of 4, so it is
        // accepted.
        double angle = angleOff(dx, dz, yaw);
        // MAX_ANGLE is below 90, so every accepted spot lies ahead of the player and sideDistance
        // here always takes its perpendicular branch.
        return angle >= MIN_ANGLE && angle <= MAX_ANGLE && sideDistance(dx, dz, yaw) >= MIN_SIDE_DISTANCE;
    }

    /** All relative offsets at which an afterimage may be placed for yaw. */
    public static List<int[]> offsets(float yaw) {
        // A new list is built on each call, so callers may shuffle it.
        List<int[]> out = new ArrayList<>();
        // r = 10 gives a 21 by 21 by 5 grid of 2205 candidates, and the distance band trims the
        // corners.
        int r = (int) Math.ceil(MAX_DISTANCE);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -MAX_DY; dy <= MAX_DY; dy++) {
                    if (placeable(dx, dy, dz, yaw)) {
                        out.add(new int[]{dx, dy, dz});
                    }
                }
            }
        }
        return out;
    }

    /** A cell qualifies only if it is free air resting on solid ground. */
    public static boolean freeAirOnGround(boolean cellIsAir, boolean groundIsSolid) {
        return cellIsAir && groundIsSolid;
    }

    /** Full 3D angle between two vectors, degrees — the vision's vanish test. */
    public static double angle3d(double lookX, double lookY, double lookZ,
                                 double toX, double toY, double toZ) {
        double a = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        double b = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
        // A zero vector returns 0, which vanishes treats as looked at.
        if (a < 1e-9 || b < 1e-9) {
            return 0.0;
        }
        // Clamped for the same NaN reason as in angleOff; a look of (0,0,1) toward (1,0,1) gives
        // 45 degrees.
        double cos = (lookX * toX + lookY * toY + lookZ * toZ) / (a * b);
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /** A shown afterimage vanishes once it is looked at or simply near. */
    public static boolean vanishes(double angleFromView, double horizontalDistance) {
        // Either test suffices: angle 30 at horizontal distance 2 vanishes by distance, and angle
        // 20 at distance 8 vanishes by angle.
        return angleFromView < LOOKED_AT_ANGLE || horizontalDistance < VANISH_DISTANCE;
    }

    /** Ground types on which a plant is shown. */
    static final java.util.Set<String> SOIL = java.util.Set.of(
            "GRASS_BLOCK", "DIRT", "PODZOL", "COARSE_DIRT", "MOSS_BLOCK", "ROOTED_DIRT", "MYCELIUM");
    /**
     * Plain material names that blockFor turns into lower-case "minecraft:" strings; LIGHTS
     * entries below are already full block data strings and are returned as they are.
     */
    static final java.util.List<String> PLANTS = java.util.List.of(
            "POPPY", "DANDELION", "CORNFLOWER", "OXEYE_DAISY", "AZURE_BLUET", "FERN", "BROWN_MUSHROOM");
    static final java.util.List<String> LIGHTS = java.util.List.of(
            "minecraft:torch", "minecraft:redstone_torch[lit=false]", "minecraft:brown_mushroom");

    /** Block data strings of every block an afterimage can show; none has collision. */
    public static final java.util.Set<String> NO_COLLISION = java.util.Set.of(
            "minecraft:poppy", "minecraft:dandelion", "minecraft:cornflower",
            "minecraft:oxeye_daisy", "minecraft:azure_bluet", "minecraft:fern",
            "minecraft:brown_mushroom", "minecraft:torch", "minecraft:redstone_torch[lit=false]");

    /**
     * Block data for an afterimage: a plant on soil, otherwise a torch or mushroom,
     * chosen by roll.
     */
    public static String blockFor(String ground, double roll) {
        // ground is compared against upper-case material names; null or any other ground falls
        // through to LIGHTS.
        if (ground != null && SOIL.contains(ground)) {
            // With roll 0.5 on GRASS_BLOCK, index 3 of 7 picks OXEYE_DAISY, returned as
            // "minecraft:oxeye_daisy"; the same roll on STONE picks index 1 of LIGHTS.
            String plant = PLANTS.get(index(roll, PLANTS.size()));
            return "minecraft:" + plant.toLowerCase(java.util.Locale.ROOT);
        }
        return LIGHTS.get(index(roll, LIGHTS.size()));
    }

    private static int index(double roll, int size) {
        // Scales the roll to an index and clamps it to 0..size-1, so a roll of 1.0 or more picks
        // the last entry and a negative roll picks the first.
        return Math.max(0, Math.min(size - 1, (int) (roll * size)));
    }

}
