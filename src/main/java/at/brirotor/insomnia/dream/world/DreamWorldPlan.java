/*
 * Picks one surface point for each biome index 0 to 4 from a finished DreamTerrain: the land
 * column of that biome, on a 4-block grid within 224, with the most same-biome land around it.
 * Sites are listed in biome order.
 */
package at.brirotor.insomnia.dream.world;

import java.util.ArrayList;
import java.util.List;

final class DreamWorldPlan {
    record Point(int x, int z, int floor) {}
    record BiomeSite(int biome, Point point) {}

    final List<BiomeSite> biomes;

    DreamWorldPlan(DreamTerrain terrain) {
        List<BiomeSite> sites = new ArrayList<>();
        for (int biome = 0; biome < 5; biome++) {
            Point bestSite = null; int bestScore = -1;
            for (int x = -224; x <= 224; x += 4) for (int z = -224; z <= 224; z += 4) {
                int floor = terrain.surfaceY(x, z);
                if (floor == Integer.MIN_VALUE || terrain.biomeAt(x, z) != biome) continue;
                int score = 0;
                // Counts the 25 offsets within 16 blocks, the column itself included, that are
                // land of the same biome, so scores run from 1 to 25.
                for (int dx = -16; dx <= 16; dx += 8) for (int dz = -16; dz <= 16; dz += 8) {
                    if (terrain.surfaceY(x + dx, z + dz) != Integer.MIN_VALUE
                            && terrain.biomeAt(x + dx, z + dz) == biome) score++;
                }
                // Strict comparison keeps the first best column, so ties go to the smallest x,
                // then the smallest z.
                if (score > bestScore) { bestScore = score; bestSite = new Point(x, z, floor); }
            }
            if (bestSite == null) throw new IllegalStateException("Generated terrain has no biome " + biome);
            sites.add(new BiomeSite(biome, bestSite));
        }
        biomes = List.copyOf(sites);
    }
}
