/*
 * Builds, once per seed, a fixed 513 by 513 column map centred on x = z = 0 and answers block
 * queries from it. The constructor first picks a noise origin by a seeded search and fills two
 * coarse 3D noise lattices with a point every 4 blocks. It then gives each column a density from
 * its land strength, warped height and floor, plus interpolated noise; every level with positive
 * density becomes a set bit. Each column keeps solidity for y 64 to 191 as two 64-bit masks, its
 * lowest and highest solid y, and a biome index from 0 to 4, which the query methods read.
 */
package at.brirotor.insomnia.dream.world;

final class DreamTerrain {
        static final int LIMIT = 256;
        /**
         * MIN_Y to MAX_Y spans 128 levels, exactly the bits of one lower plus one upper mask.
         */
        static final int MIN_Y = 64, MAX_Y = 191;
        /**
         * Generation stops here, so upper bits 37 to 63 stay clear and solid() returns false there
         * although MAX_Y allows the query.
         */
        private static final int NATURAL_MAX_Y = 164;
        private static final int WIDTH = LIMIT * 2 + 1;
        private static final int STEP = 4;
        /**
         * 513 / 4 + 1 = 129 lattice points per axis, covering offsets 0 to 512, so the last column
         * still has a cell corner on its far side.
         */
        private static final int GRID = WIDTH / STEP + 1;
        /**
         * 27 samples at y 64, 68, ..., 168 reach past NATURAL_MAX_Y, so cy + 1 stays in range: y =
         * 164 gives cy = 25.
         */
        private static final int Y_GRID = 27;
        /**
         * Indexed by idx(x, z); holds bit y - 64 for y below 128, and upper holds the rest.
         */
        private final long[] lower = new long[WIDTH * WIDTH];
        private final long[] upper = new long[WIDTH * WIDTH];
        /**
         * Unsigned highest and lowest solid y per column; 0 means none, which cannot clash with a
         * real level because every stored y is at least 64.
         */
        private final byte[] tops = new byte[WIDTH * WIDTH];
        private final byte[] bottoms = new byte[WIDTH * WIDTH];
        private final byte[] biomes = new byte[WIDTH * WIDTH];

        DreamTerrain(long seed) {
            int[] origin = chooseNoiseOrigin(seed);
            float[] coarse = new float[GRID * GRID * Y_GRID];
            float[] caves = new float[coarse.length];
            // Lattice point (x, z, y) lies at horizontal offset 4x - 256 from the origin and at
            // height 64 + 4y.
            for (int z = 0; z < GRID; z++) for (int x = 0; x < GRID; x++) {
                int x0 = x * STEP - LIMIT + origin[0], z0 = z * STEP - LIMIT + origin[1];
                for (int y = 0; y < Y_GRID; y++) {
                    int worldY = MIN_Y + y * STEP;
                    int i = (z * GRID + x) * Y_GRID + y;
                    coarse[i] = (float) (noise(seed + 101L, x0 / 27.0, worldY / 13.0, z0 / 27.0) * 0.72
                            + noise(seed + 102L, x0 / 12.0, worldY / 7.0, z0 / 12.0) * 0.28);
                    caves[i] = (float) noise(seed + 103L, x0 / 23.0, worldY / 9.0, z0 / 23.0);
                }
            }

            for (int z = -LIMIT; z <= LIMIT; z++) for (int x = -LIMIT; x <= LIMIT; x++) {
                int idx = idx(x, z), wx = x + origin[0], wz = z + origin[1];
                // Shifts the sample point by less than 32 blocks with low-frequency noise, so land
                // and height contours bend away from the noise lattice.
                double domainX = fractal(seed + 1, wx / 105.0, wz / 105.0) * 32.0;
                double domainZ = fractal(seed + 2, wx / 105.0, wz / 105.0) * 32.0;
                double qx = wx + domainX, qz = wz + domainZ;
                // Fades land out near the border: beyond Chebyshev distance 224, land drops by 1
                // every 29 blocks, e.g. at x = 253 edge is 1.0.
                double edge = Math.max(0.0, (Math.max(Math.abs(x), Math.abs(z)) - 224) / 29.0);
                double land = fractal(seed + 3, qx / 100.0, qz / 100.0) + 0.09 - edge;
                double top = naturalHeight(seed, wx, wz, qx, qz);
                // Fractal values lie in [-1, 1), so the floor sits between 11 and 31 blocks below
                // the top.
                double bottom = top - 21.0 - fractal(seed + 6, qx / 83.0, qz / 83.0) * 10.0;
                biomes[idx] = (byte) biome(seed, wx, wz);
                // Clamping to 127 keeps cx + 1 and cz + 1 inside the lattice; at x = 256, cx = 127
                // and sx = 1.0, which samples the far corner.
                int cx = Math.min((x + LIMIT) / STEP, GRID - 2), cz = Math.min((z + LIMIT) / STEP, GRID - 2);
                double sx = (x + LIMIT - cx * STEP) / (double) STEP, sz = (z + LIMIT - cz * STEP) / (double) STEP;
                for (int y = MIN_Y; y <= NATURAL_MAX_Y; y++) {
                    int cy = (y - MIN_Y) / STEP;
                    double sy = (y - MIN_Y - cy * STEP) / (double) STEP;
                    double noise = sample(coarse, cx, cy, cz, sx, sy, sz);
                    // The minimum of land strength, distance below the top and distance above the
                    // floor makes a block solid only where all three allow it; noise then shifts
                    // the result by less than 8.
                    double density = Math.min(land * 35.0,
                            Math.min((top - y) * 3.0, (y - bottom) * 0.72)) + noise * 8.0;
                    // Caves carve only from 3 above the floor to 5 below the top, keeping a skin
                    // at both surfaces; cave noise of 0.42 removes 9.5 density.
                    if (y < top - 5.0 && y > bottom + 3.0) {
                        double cave = sample(caves, cx, cy, cz, sx, sy, sz);
                        density -= Math.max(0.0, cave - 0.32) * 95.0;
                    }
                    // Border columns are always left empty, so surfaceY reports no surface on the
                    // outermost ring.
                    if (density <= 0.0 || x == -LIMIT || x == LIMIT || z == -LIMIT || z == LIMIT) continue;
                    int bit = y - MIN_Y;
                    if (bit < 64) lower[idx] |= 1L << bit;
                    else upper[idx] |= 1L << (bit - 64);
                    // The y loop ascends, so the first solid level found is the lowest and the
                    // last one written to tops is the highest.
                    if (bottoms[idx] == 0) bottoms[idx] = (byte) y;
                    tops[idx] = (byte) y;
                }
            }
        }

        // Searches seeded candidate offsets for a spot with solid land around it, enough cloud margin
        // and a floor near y 112; falls back to the best-scoring candidate.
        private static int[] chooseNoiseOrigin(long seed) {
            int[] fallback = {0, 0}; double fallbackScore = -Double.MAX_VALUE;
            boolean viable = false;
            for (int attempt = 0; attempt < 16384; attempt++) {
                // Candidates are multiples of 4 from -8192 to 8188, drawn from the hash of the
                // attempt number.
                int x = (int) Math.floor(hash(seed + 211, attempt, 0, 0) * 2048.0) * STEP;
                int z = (int) Math.floor(hash(seed + 212, attempt, 0, 0) * 2048.0) * STEP;
                double center = naturalLand(seed, x, z), cloudCenter = cloudMargin(seed, x, z);
                double centerScore = Math.min(center - 0.24, cloudCenter - 0.08);
                // Until a candidate passes both centre thresholds, the fallback is the one whose
                // centre comes closest to them.
                if (!viable && centerScore > fallbackScore) { fallbackScore = centerScore; fallback = new int[] {x, z}; }
                if (center < 0.24 || cloudCenter < 0.08) continue;
                double budgeted = center, budgetedCloud = cloudCenter;
                // Land is checked on an 8-block grid over dx -32 to 48 and dz -32 to 32, the cloud
                // margin only within 24 blocks; both keep the minimum.
                for (int dz = -32; dz <= 32; dz += 8) for (int dx = -32; dx <= 48; dx += 8) {
                    budgeted = Math.min(budgeted, naturalLand(seed, x + dx, z + dz));
                    if (Math.abs(dx) <= 24 && Math.abs(dz) <= 24)
                        budgetedCloud = Math.min(budgetedCloud, cloudMargin(seed, x + dx, z + dz));
                }
                double qx = x + fractal(seed + 1, x / 105.0, z / 105.0) * 32.0;
                double qz = z + fractal(seed + 2, x / 105.0, z / 105.0) * 32.0;
                double estimatedY = naturalHeight(seed, x, z, qx, qz);
                // Penalises weak surrounding land, 0.002 per block between the estimated floor and
                // y 112, and negative cloud margin; once a viable candidate exists, only viable
                // scores replace the fallback.
                double score = budgeted - 0.18 - Math.abs(estimatedY - 112.0) * 0.002
                        - Math.max(0.0, -budgetedCloud) * 0.05;
                if (!viable || score > fallbackScore) { fallbackScore = score; fallback = new int[] {x, z}; viable = true; }
                // Accepts at once when the weakest land is at least 0.18 and the estimated height
                // is within 3 of 112.
                if (budgeted >= 0.18 && estimatedY >= 109.0 && estimatedY <= 115.0) return new int[] {x, z};
            }
            return fallback;
        }

        private static double naturalHeight(long seed, double logicalX, double logicalZ,
                                            double warpedX, double warpedZ) {
            double temperature = temperature(seed, logicalX, logicalZ),
                    moisture = moisture(seed, logicalX, logicalZ);
            double broad = fractal(seed + 4, warpedX / 150.0, warpedZ / 150.0),
                    detail = fractal(seed + 5, warpedX / 63.0, warpedZ / 63.0),
                    ridgeNoise = noise(seed + 41, warpedX / 95.0, 0, warpedZ / 95.0),
                    ridges = 1.0 - 2.0 * Math.sqrt(ridgeNoise * ridgeNoise + 0.035);
            // One profile per climate branch; ridges is about 0.63 where ridgeNoise is 0 and about
            // -1.03 where it reaches 1 or -1.
            double[] profile = {
                broad * 66.0 + detail * 13.0 - 6.0,
                broad * 71.0 + detail * 16.0 + ridges * 15.0,
                broad * 78.0 + detail * 19.0 + ridges * 25.0 + 7.0,
                broad * 65.0 + detail * 21.0 - 2.0,
                broad * 77.0 + detail * 18.0 + ridges * 23.0 + 5.0
            };
            double value = 0.0, total = 0.0;
            for (int branch = 0; branch < 5; branch++) {
                // Branch 0 sits at (0, 0), and branches 1 to 4 at (-0.44, -0.44), (0.44, -0.44),
                // (0.44, 0.44) and (-0.44, 0.44), the same sign quadrants biome() maps to indices
                // 1 to 4.
                double targetTemp = branch == 0 ? 0 : branch == 1 || branch == 4 ? -0.44 : 0.44;
                double targetMoist = branch == 0 ? 0 : branch == 1 || branch == 2 ? -0.44 : 0.44;
                double dt = temperature - targetTemp, dm = moisture - targetMoist;
                // Gaussian weight over squared distance in the temperature and moisture plane: a
                // squared distance of 0.1 gives a weight of about 0.37.
                double weight = Math.exp(-(dt * dt + dm * dm) / 0.10);
                value += profile[branch] * weight;
                total += weight;
            }
            double channel = noise(seed + 47, warpedX / 48.0, 0.0, warpedZ / 48.0);
            double channelCut = Math.exp(-(channel * channel) / 0.012)
                    * (3.5 + 1.5 * noise(seed + 48, warpedX / 110.0, 0.0, warpedZ / 110.0));
            // value / total is the weighted mean profile; tanh keeps the height within 39 of 118
            // and leaves small means nearly unchanged, e.g. a mean of 20 gives about 136.4, before
            // a channel cut of up to 5 where the channel noise is near 0.
            return 118.0 + 39.0 * Math.tanh(value / (total * 39.0)) - channelCut;
        }

        /**
         * The same warped land value the constructor uses, without the border fade, so the origin
         * search can score points anywhere.
         */
        private static double naturalLand(long seed, double x, double z) {
            double wx = x + fractal(seed + 1, x / 105.0, z / 105.0) * 32.0;
            double wz = z + fractal(seed + 2, x / 105.0, z / 105.0) * 32.0;
            return fractal(seed + 3, wx / 100.0, wz / 100.0) + 0.09;
        }

        private static int biome(long seed, double x, double z) {
            double temperature = temperature(seed, x, z), humidity = moisture(seed, x, z);
            // Index 0 is the diamond |t| + |h| <= 0.44; outside it the signs choose 1 to 4, with 0
            // counted as positive.
            if (Math.abs(temperature) + Math.abs(humidity) <= 0.44) return 0;
            return temperature < 0 ? (humidity < 0 ? 1 : 4) : humidity < 0 ? 2 : 3;
        }

        private static double cloudMargin(long seed, double x, double z) {
            // Non-negative exactly where biome() returns 0; the value is how far inside that
            // diamond the point lies.
            return 0.44 - Math.abs(temperature(seed, x, z)) - Math.abs(moisture(seed, x, z));
        }
        private static double temperature(long seed, double x, double z) {
            // Both climate fields warp their input by less than 27 or 29 blocks, then mix two
            // octaves at 0.87 and 0.13, so results stay within -1 and 1.
            double wx = x + noise(seed + 71, x / 130.0, 0, z / 130.0) * 27.0;
            double wz = z + noise(seed + 72, x / 130.0, 0, z / 130.0) * 27.0;
            return noise(seed + 7, wx / 78.0, 0, wz / 78.0) * 0.87
                    + noise(seed + 8, wx / 39.0, 0, wz / 39.0) * 0.13;
        }

        private static double moisture(long seed, double x, double z) {
            double wx = x + noise(seed + 73, x / 137.0, 0, z / 137.0) * 29.0;
            double wz = z + noise(seed + 74, x / 137.0, 0, z / 137.0) * 29.0;
            return noise(seed + 9, wx / 86.0, 0, wz / 86.0) * 0.87
                    + noise(seed + 10, wx / 43.0, 0, wz / 43.0) * 0.13;
        }

        int surfaceY(int x, int z) {
            // Integer.MIN_VALUE signals a point outside the map or a column with no solid block.
            if (!inside(x, z)) return Integer.MIN_VALUE;
            int y = Byte.toUnsignedInt(tops[idx(x, z)]);
            return y == 0 ? Integer.MIN_VALUE : y;
        }
        int bottomY(int x, int z) {
            if (!inside(x, z)) return Integer.MIN_VALUE;
            int y = Byte.toUnsignedInt(bottoms[idx(x, z)]);
            return y == 0 ? Integer.MIN_VALUE : y;
        }
        boolean solid(int x, int y, int z) {
            // Coordinates outside the map or height range read as not solid.
            if (!inside(x, z) || y < MIN_Y || y > MAX_Y) return false;
            int bit = y - MIN_Y, i = idx(x, z);
            return bit < 64 ? (lower[i] & (1L << bit)) != 0 : (upper[i] & (1L << (bit - 64))) != 0;
        }
        int biomeAt(int x, int z) { return inside(x, z) ? biomes[idx(x, z)] : 0; }

        private static boolean inside(int x, int z) {
            return x >= -LIMIT && x <= LIMIT && z >= -LIMIT && z <= LIMIT;
        }
        /**
         * Rows run along z: (-256, -256) maps to 0 and (256, 256) to 513 * 513 - 1.
         */
        private static int idx(int x, int z) { return (z + LIMIT) * WIDTH + x + LIMIT; }
        private static double sample(float[] g,int x,int y,int z,double sx,double sy,double sz) {
            // y varies fastest, then x, then z: i + 1 steps y, i + Y_GRID steps x and z1 is the
            // next z row; interpolation runs along y, then x, then z.
            int i = (z*GRID+x)*Y_GRID+y, z1 = i + GRID*Y_GRID;
            return lerp(lerp(lerp(g[i],g[i+1],sy),lerp(g[i+Y_GRID],g[i+Y_GRID+1],sy),sx),
                    lerp(lerp(g[z1],g[z1+1],sy),lerp(g[z1+Y_GRID],g[z1+Y_GRID+1],sy),sx),sz);
        }
        static double fractal(long seed,double x,double z){
            // Octave weights 0.64, 0.25 and 0.11 sum to 1, so the result keeps noise()'s range of
            // [-1, 1).
            return noise(seed,x,0,z)*.64+noise(seed+17,x*2.03,0,z*2.03)*.25
                    +noise(seed+31,x*4.11,0,z*4.11)*.11;
        }
        static double noise(long seed,double x,double y,double z){
            // Value noise: hashes the eight lattice corners around the point and blends them with
            // a quintic curve whose first and second derivatives are zero at cell edges.
            int x0=(int)Math.floor(x),y0=(int)Math.floor(y),z0=(int)Math.floor(z);
            double tx=smooth(x-x0),ty=smooth(y-y0),tz=smooth(z-z0);
            return lerp(lerp(lerp(hash(seed,x0,y0,z0),hash(seed,x0+1,y0,z0),tx),
                    lerp(hash(seed,x0,y0+1,z0),hash(seed,x0+1,y0+1,z0),tx),ty),
                    lerp(lerp(hash(seed,x0,y0,z0+1),hash(seed,x0+1,y0,z0+1),tx),
                            lerp(hash(seed,x0,y0+1,z0+1),hash(seed,x0+1,y0+1,z0+1),tx),ty),tz);
        }
        private static double hash(long s,int x,int y,int z){
            // * binds tighter than ^, so each coordinate is scaled by its own constant before the
            // xor with the seed; two xor-shift-multiply rounds mix the bits, and the top 53 bits
            // become a double in [0, 1), then in [-1, 1).
            long n=s^x*7146057691288625177L^y*-7046029254386353131L^z*-8857037895871163421L;
            n=(n^(n>>>30))*0xBF58476D1CE4E5B9L; n=(n^(n>>>27))*0x94D049BB133111EBL;
            return (((n^(n>>>31))>>>11)*(1.0/(1L<<53)))*2.0-1.0;
        }
        private static double smooth(double t){return t*t*t*(t*(t*6-15)+10);}
        private static double lerp(double a,double b,double t){return a+(b-a)*t;}
    }
