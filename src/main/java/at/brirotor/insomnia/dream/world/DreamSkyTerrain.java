/*
 * Precomputes floating islands between y 150 and 222 over a 513x513 square around the origin, then
 * answers solidity and top or bottom queries from the stored result. The constructor samples two
 * 3-D noise fields on a coarse 4-block grid. For every column it then combines a warped 2-D land
 * mask, a height falloff, interpolated detail and cave carving into a density, and each solid
 * block sets one bit. A column's 73 levels fit in one long plus nine bits of a second, and tops
 * and bottoms hold the highest and lowest solid y, with 0 meaning none.
 */
package at.brirotor.insomnia.dream.world;

/**
 * A bounded, bit-packed stratum of suspended floating land. A coarse 3-D density field is sampled
 * and trilinearly interpolated.
 */
final class DreamSkyTerrain {
    static final int MIN_Y = 150;
    static final int MAX_Y = 222;

    private static final int LIMIT = 256;
    private static final int WIDTH = LIMIT * 2 + 1;
    private static final int STEP = 4;
    /**
     * 129 nodes at step 4 span -256 to 256; 20 vertical nodes reach y 226, so interpolation at y
     * 222 still has a node above it.
     */
    private static final int GRID = 129;
    private static final int Y_GRID = 20;

    private final long[] lower = new long[WIDTH * WIDTH];
    private final long[] upper = new long[WIDTH * WIDTH];
    private final byte[] tops = new byte[WIDTH * WIDTH];
    private final byte[] bottoms = new byte[WIDTH * WIDTH];

    DreamSkyTerrain(long seed, DreamTerrain base, int densityPercent) {
        // Zero density leaves every array empty, so all queries report no land.
        if (densityPercent <= 0) return;
        // Higher density lowers the cut: 100% gives 0.33, 50% gives 0.57, and values near 0
        // approach 0.81.
        double threshold = 0.33 + 0.48 * (1.0 - Math.min(100, densityPercent) / 100.0);
        float[] detail = new float[GRID * GRID * Y_GRID];
        float[] openings = new float[detail.length];
        for (int gz = 0; gz < GRID; gz++)
            for (int gx = 0; gx < GRID; gx++) {
                int x = gx * STEP - LIMIT, z = gz * STEP - LIMIT;
                for (int gy = 0; gy < Y_GRID; gy++) {
                    // The index runs y fastest, then x, then z, and sample relies on that layout.
                    int y = MIN_Y + gy * STEP, index = (gz * GRID + gx) * Y_GRID + gy;
                    detail[index] = (float) DreamTerrain.noise(
                            seed + 1201L, x / 19.0, y / 11.0, z / 19.0);
                    openings[index] = (float) DreamTerrain.noise(
                            seed + 1202L, x / 17.0, y / 8.0, z / 17.0);
                }
            }
        for (int z = -LIMIT; z <= LIMIT; z++)
            for (int x = -LIMIT; x <= LIMIT; x++) {
                int extent = Math.max(Math.abs(x), Math.abs(z));
                // Leaves a clear square within 24 of the origin and no land from 248 outward; this
                // also keeps gx at most 125, so interpolation never reads past the grid.
                if (extent < 24 || extent >= 248) continue;
                double warpX = DreamTerrain.fractal(seed + 1203L, x / 91.0, z / 91.0) * 23.0;
                double warpZ = DreamTerrain.fractal(seed + 1204L, x / 91.0, z / 91.0) * 23.0;
                double wx = x + warpX, wz = z + warpZ;
                // edge fades land out from extent 220 to 248, and spawn fades it in from 24 to 40,
                // both through smooth.
                double edge = smooth(Math.max(0, (extent - 220) / 28.0));
                double spawn = 1.0 - smooth(Math.min(1.0, Math.max(0.0, (extent - 24) / 16.0)));
                double land = DreamTerrain.fractal(seed + 1205L, wx / 79.0, wz / 79.0)
                        - threshold - edge - spawn;
                if (land < -0.09) continue;
                // mass acts as a thickness in blocks, saturating near ±24.
                double mass = 24.0 * Math.tanh(land * 3.0);
                double center = 193.0 + 8.0 * Math.tanh(
                        DreamTerrain.fractal(seed + 1206L, wx / 57.0, wz / 57.0) * 2.0);
                int baseTop = base.surfaceY(x, z);
                int minimum = baseTop == Integer.MIN_VALUE ? MIN_Y : Math.max(MIN_Y, baseTop + 25);
                int index = index(x, z);
                int gx = (x + LIMIT) / STEP, gz = (z + LIMIT) / STEP;
                double tx = (x + LIMIT - gx * STEP) / (double) STEP;
                double tz = (z + LIMIT - gz * STEP) / (double) STEP;
                for (int y = minimum; y <= MAX_Y; y++) {
                    int gy = (y - MIN_Y) / STEP;
                    double ty = (y - MIN_Y - gy * STEP) / (double) STEP;
                    // Density falls by 1.55 per block above the centre and 0.75 below, giving
                    // shallow tops and deep undersides: mass 24 at centre 193 gives a top near 208
                    // and a bottom near 161 before detail.
                    double vertical = y > center ? (y - center) * 1.55 : (center - y) * 0.75;
                    double density = mass - vertical
                            + sample(detail, gx, gy, gz, tx, ty, tz) * 3.2;
                    double cave = sample(openings, gx, gy, gz, tx, ty, tz);
                    // Caves are carved only inside this band, at least 4 blocks under the nominal
                    // top and 3 above the nominal bottom, so openings stay inside the shell.
                    if (y < center + mass / 1.55 - 4 && y > center - mass / 0.75 + 3)
                        density -= Math.max(0, cave - 0.42) * 65.0;
                    if (density <= 0) continue;
                    int bit = y - MIN_Y;
                    if (bit < 64) lower[index] |= 1L << bit; else upper[index] |= 1L << (bit - 64);
                    // y rises through the loop, so bottoms keeps the first solid level and tops
                    // the last; the byte is read unsigned, which holds because y stays under 256.
                    if (bottoms[index] == 0) bottoms[index] = (byte) y;
                    tops[index] = (byte) y;
                }
            }
    }

    int surfaceY(int x, int z) {
        if (!inside(x, z)) return Integer.MIN_VALUE;
        int y = Byte.toUnsignedInt(tops[index(x, z)]);
        return y == 0 ? Integer.MIN_VALUE : y;
    }

    int bottomY(int x, int z) {
        if (!inside(x, z)) return Integer.MIN_VALUE;
        int y = Byte.toUnsignedInt(bottoms[index(x, z)]);
        return y == 0 ? Integer.MIN_VALUE : y;
    }

    boolean solid(int x, int y, int z) {
        if (!inside(x, z) || y < MIN_Y || y > MAX_Y) return false;
        int bit = y - MIN_Y, index = index(x, z);
        return bit < 64 ? (lower[index] & (1L << bit)) != 0 : (upper[index] & (1L << (bit - 64))) != 0;
    }

    private static boolean inside(int x, int z) {
        return x >= -LIMIT && x <= LIMIT && z >= -LIMIT && z <= LIMIT;
    }

    private static int index(int x, int z) { return (z + LIMIT) * WIDTH + x + LIMIT; }

    /**
     * Trilinear interpolation over the cell's eight nodes: +1 steps one y node, +Y_GRID one x
     * node, and b one z node.
     */
    private static double sample(float[] grid, int x, int y, int z, double tx, double ty, double tz) {
        int a = (z * GRID + x) * Y_GRID + y, b = a + GRID * Y_GRID;
        return lerp(lerp(lerp(grid[a], grid[a + 1], ty), lerp(grid[a + Y_GRID], grid[a + Y_GRID + 1], ty), tx),
                lerp(lerp(grid[b], grid[b + 1], ty), lerp(grid[b + Y_GRID], grid[b + Y_GRID + 1], ty), tx), tz);
    }

    /**
     * Quintic smootherstep: 0 at 0 and 1 at 1, with a flat slope at both ends.
     */
    private static double smooth(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }
    private static double lerp(double a, double b, double v) { return a + (b - a) * v; }
}
