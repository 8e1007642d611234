// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** The stand-in server calls generateNoise, generateSurface, generateBedrock and generateCaves once per new chunk; it has no vanilla stages. */
public abstract class ChunkGenerator {
    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}
    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}
    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}

    public int getBaseHeight(WorldInfo worldInfo, Random random, int x, int z, HeightMap heightMap) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) { return null; }
    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }

    /** Chunk-local coordinates 0..15; writes outside the chunk or the height range are ignored. */
    public interface ChunkData {
        void setBlock(int x, int y, int z, Material material);
        void setBlock(int x, int y, int z, BlockData blockData);
        BlockData getBlockData(int x, int y, int z);
    }
}
