// Stand-in server: a block position in a StandInWorld; reads and writes go straight to the world's memory.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public StandInWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    @Override public Material getType() { return world.data(x, y, z).getMaterial(); }
    @Override public void setType(Material type) { setType(type, true); }
    /** No physics in the stand-in: both forms just change the block. */
    @Override public void setType(Material type, boolean applyPhysics) { world.setBlock(x, y, z, StandInBlockData.create(type)); }
    @Override public BlockData getBlockData() { return world.data(x, y, z).clone(); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    /**
     * The physics flag is ignored, so neighbouring blocks never update, unlike Bukkit, where true
     * runs physics around the change.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlock(x, y, z, data); }
    @Override public byte getLightLevel() { return world.lightAt(x, y, z); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA; }
    @Override public boolean isPassable() { return !getType().isCollidable(); }

    @Override public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return ((y * 31 + x) * 31 + z) * 31 + world.hashCode(); }
    @Override public String toString() { return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getBlockData() + "}"; }
}
