// Stand-in server: one 16x16 column of blocks in memory, stored as palette ids per 16-high section.
package standin.server.world;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.ChunkGenerator;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x, z, minY, maxY;
    private final char[][] sections;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.minY = world.getMinHeight();
        this.maxY = world.getMaxHeight();
        this.sections = new char[(maxY - minY) >> 4][];
    }

    char get(int lx, int y, int lz) {
        if (y < minY || y >= maxY) return 0;
        char[] section = sections[(y - minY) >> 4];
        return section == null ? 0 : section[index(lx, y, lz)];
    }

    void set(int lx, int y, int lz, char id) {
        if (y < minY || y >= maxY) return;
        char[] section = sections[(y - minY) >> 4];
        if (section == null) {
            if (id == 0) return;
            section = sections[(y - minY) >> 4] = new char[4096];
        }
        section[index(lx, y, lz)] = id;
    }

    /** Fills a whole horizontal layer. */
    void fillLayer(int y, char id) {
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) set(lx, y, lz, id);
    }

    private int index(int lx, int y, int lz) { return ((y - minY) & 15) << 8 | (lz & 15) << 4 | (lx & 15); }

    @Override public World getWorld() { return world; }
    @Override public String toString() { return "StandInChunk{" + world.getName() + " " + x + "," + z + "}"; }

    /** The view handed to a ChunkGenerator; coordinates outside the chunk or the heights are ignored. */
    ChunkGenerator.ChunkData data() {
        return new ChunkGenerator.ChunkData() {
            private boolean inside(int bx, int y, int bz) { return bx == (bx & 15) && bz == (bz & 15) && y >= minY && y < maxY; }
            @Override public void setBlock(int bx, int y, int bz, Material material) {
                if (inside(bx, y, bz)) set(bx, y, bz, StandInBlockData.id(material));
            }
            @Override public void setBlock(int bx, int y, int bz, BlockData blockData) {
                if (inside(bx, y, bz)) set(bx, y, bz, StandInBlockData.id(blockData));
            }
            @Override public BlockData getBlockData(int bx, int y, int bz) {
                return (inside(bx, y, bz) ? StandInBlockData.byId(get(bx, y, bz)) : StandInBlockData.byId((char) 0)).clone();
            }
        };
    }
}
