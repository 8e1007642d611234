/*
 * Builds a 513 by 513 column world around the origin entirely in memory at construction, then
 * serves blocks from it while the server is told to generate nothing itself. The constructor fills
 * per-column arrays from DreamTerrain, flattens a spawn plate, and marks steep columns and dungeon
 * ground. It then runs decoration passes in a set order; each pass writes overrides through put
 * and reads earlier results through blockAt or surfaceY. upright resolves any block by checking
 * overrides first, then sky islands, then the planned ground column. generateNoise and blockAt
 * both read through upright, so placed chunks match queried blocks.
 */
package at.brirotor.insomnia.dream.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Axis;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/** Generates a bounded dream landscape from precomputed terrain columns, sky islands, decorations and dungeons. */
public final class DreamWorldGenerator extends ChunkGenerator {
    /**
     * Goes into the layout id built by makeLayout, so changing it changes the id even for
     * identical settings.
     */
    public static final int LAYOUT_VERSION = 17;

    /**
     * Half-width of the square world: x and z run from -256 to 256, which gives SIZE 513 cells per
     * axis.
     */
    private static final int LIMIT = 256;
    /**
     * Only heights LOW..HIGH are stored, so each override column holds HIGH-LOW+1 = 192 entries.
     */
    private static final int SIZE = 513; private static final int LOW = 64; private static final int HIGH = 255; public static final int FLOOR_Y = 96; public static final int MIN_Y = LOW, MAX_Y = HIGH;
    private static final DreamLayout.Bounds WORLD_BOUNDS =
            new DreamLayout.Bounds(-LIMIT, LIMIT, -LIMIT, LIMIT);
    private final DreamWorldPlan plan;
    private final DreamTerrain terrain;
    private final DreamSkyTerrain sky;
    private final int skyDensity;
    private final int accentDensity; private final int objectDensity;
    private final List<DreamObjectGenerator.Feature> objects;
    private final List<DreamDungeonPlacement.Site> dungeonSites;
    private final boolean dungeonsEnabled;
    /**
     * True for cells inside a dungeon's padded bounds or along its trail; decoration passes avoid
     * these cells.
     */
    private final boolean[] dungeonReserved = new boolean[SIZE*SIZE];
    private final int spawnFloor; private final long seed; private final int density; private final boolean ambientLight;
    /**
     * A top of 0 marks a column with no ground: the arrays start zeroed, planTerrain fills only
     * land columns, and surfaceY turns 0 into Integer.MIN_VALUE.
     */
    private final short[] tops = new short[SIZE*SIZE], bottoms = new short[SIZE*SIZE];
    /**
     * rockBands holds a per-column offset, roughly -5..5, that shifts the stone stripe pattern in
     * upright.
     */
    private final byte[] biomes = new byte[SIZE*SIZE], rockBands = new byte[SIZE*SIZE];
    /**
     * naturalLand marks columns filled by planTerrain; steep marks columns whose height differs by
     * 4 or more from a column 3 blocks away.
     */
    private final boolean[] naturalLand = new boolean[SIZE*SIZE], steep = new boolean[SIZE*SIZE];
    /**
     * Sparse per-column overrides. The outer array has one entry, so side must be 0; a null column
     * or a null entry falls back to generated terrain.
     */
    private final Material[][][] detail = new Material[1][SIZE*SIZE][];
    private final DreamLayout layout;

    /**
     * The shorter constructors fill in defaults: density 100, light on, sky 100, accent 65,
     * objects 65, dungeons on. The main constructor rejects settings outside 0..100, then runs
     * passes whose order matters. spawnFloor comes before planTerrain, which clamps to it, and
     * planTerrain comes before dungeon placement, whose surface callback reads tops. Reservations
     * precede every decoration pass, buildDungeons follows the decorations so its carving wins,
     * and the 5x5x3 air clear above spawn runs last so nothing refills it.
     */
    public DreamWorldGenerator(long seed){this(seed,100);} public DreamWorldGenerator(long seed,int density){this(seed,density,true);} public DreamWorldGenerator(long seed,int density,boolean ambientLight){this(seed,density,ambientLight,100,65);} public DreamWorldGenerator(long seed,int density,boolean ambientLight,int skyDensity,int accentDensity){this(seed,density,ambientLight,skyDensity,accentDensity,65);} public DreamWorldGenerator(long seed,int density,boolean ambientLight,int skyDensity,int accentDensity,int objectDensity){this(seed,density,ambientLight,skyDensity,accentDensity,objectDensity,true);} public DreamWorldGenerator(long seed,int density,boolean ambientLight,int skyDensity,int accentDensity,int objectDensity,boolean dungeons){dungeonsEnabled=dungeons; if(objectDensity<0||objectDensity>100)throw new IllegalArgumentException("object density must be 0..100");this.objectDensity=objectDensity;if(skyDensity<0||skyDensity>100||accentDensity<0||accentDensity>100)throw new IllegalArgumentException("sky/accent density must be 0..100");this.skyDensity=skyDensity;this.accentDensity=accentDensity;if(density<0||density>100)throw new IllegalArgumentException("decorationDensity must be 0..100");this.seed=seed; this.density=density; this.ambientLight=ambientLight; terrain=new DreamTerrain(seed); sky=new DreamSkyTerrain(seed,terrain,skyDensity); spawnFloor=terrain.surfaceY(0,0); plan=new DreamWorldPlan(terrain); planTerrain(); classifySlopes(); dungeonSites=dungeons?DreamDungeonPlacement.generate(seed,new DreamDungeonPlacement.Surface(){public int height(int x,int z){return surfaceY(x,z);}public int biome(int x,int z){return terrain.biomeAt(x,z);}}):java.util.List.of(); reserveDungeons(); this.layout=makeLayout(); decorate(0); crystalOutcrops(0); naturalAccents(); skyVegetation(); objects=placeNaturalObjects(); groundCover(); if(ambientLight)illuminate(0); buildDungeons(); for(int x=-2;x<=2;x++)for(int z=-2;z<=2;z++)for(int y=spawnFloor+1;y<=spawnFloor+3;y++)put(0,x,y,z,Material.AIR);} public DreamLayout layout(){return layout;}
    /**
     * Uses the same defaults as the constructors, so a short query matches a world built with the
     * short constructor. illuminate puts LIGHT three blocks above natural land every 7 blocks,
     * skipping the 9x9 area around spawn and any cell that is not air.
     */
    public boolean matchesConfiguration(long seed,int density,boolean ambientLight){return matchesConfiguration(seed,density,ambientLight,100,65);} public boolean matchesConfiguration(long seed,int density,boolean ambientLight,int sky,int accent){return matchesConfiguration(seed,density,ambientLight,sky,accent,65);} public boolean matchesConfiguration(long seed,int density,boolean ambientLight,int sky,int accent,int object){return matchesConfiguration(seed,density,ambientLight,sky,accent,object,true);} public boolean matchesConfiguration(long seed,int density,boolean ambientLight,int sky,int accent,int object,boolean dungeons){return this.seed==seed&&this.density==density&&this.ambientLight==ambientLight&&skyDensity==sky&&accentDensity==accent&&objectDensity==object&&dungeonsEnabled==dungeons;} private void illuminate(int side){for(int x=-240;x<=240;x+=7)for(int z=-240;z<=240;z+=7){int index=index(x,z),top=tops[index];if(naturalLand[index]&&top!=0&&!reservedExpanded(x,z,2)){int y=top+3;if(upright(side,index,y)==Material.AIR)put(side,x,y,z,Material.LIGHT);}}}
    /**
     * Biome indices 0..4 from terrain.biomeAt map by position into this list; height is ignored,
     * so sky islands share the biome of the ground below them.
     */
    @Override public BiomeProvider getDefaultBiomeProvider(WorldInfo world){final List<Biome> stages=List.of(Biome.MEADOW,Biome.DARK_FOREST,Biome.STONY_PEAKS,Biome.FLOWER_FOREST,Biome.DRIPSTONE_CAVES);return new BiomeProvider(){public Biome getBiome(WorldInfo info,int x,int y,int z){return stages.get(terrain.biomeAt(x,z));}public List<Biome> getBiomes(WorldInfo info){return stages;}};}
    /**
     * Every vanilla stage is disabled, so all blocks come from generateNoise.
     */
    @Override public boolean shouldGenerateNoise(){return false;}
    @Override public boolean shouldGenerateSurface(){return false;}
    @Override public boolean shouldGenerateCaves(){return false;}
    @Override public boolean shouldGenerateDecorations(){return false;}
    @Override public boolean shouldGenerateStructures(){return false;}
    @Override public boolean shouldGenerateMobs(){return false;}
    /**
     * Converts chunk-local to world coordinates, skips columns outside the square and writes only
     * non-air blocks; with a null world no height clamp is applied.
     */
    @Override public void generateNoise(WorldInfo world,Random random,int chunkX,int chunkZ,ChunkData data){for(int lx=0;lx<16;lx++)for(int lz=0;lz<16;lz++){int x=(chunkX<<4)+lx,z=(chunkZ<<4)+lz;if(!inside(x,z))continue;for(int y=LOW;y<=HIGH;y++){Material material=upright(0,index(x,z),y);if(material!=Material.AIR&&(world==null||(y>=world.getMinHeight()&&y<world.getMaxHeight())))writeBlock(data,lx,y,lz,material,x,z);}}}
    /**
     * surfaceY reports only the ground column top, not sky islands. It returns Integer.MIN_VALUE
     * for empty or outside columns, which callers test before using the value.
     */
    public Material blockAt(int x,int y,int z){return inside(x,z)&&y>=LOW&&y<=HIGH?upright(0,index(x,z),y):Material.AIR;} public int surfaceY(int x,int z){return inside(x,z)&&tops[index(x,z)]!=0?tops[index(x,z)]:Integer.MIN_VALUE;}
    /**
     * Scans down from HIGH and returns one above the first non-air block, so a sky island over a
     * column counts; heightMap is ignored and an empty column yields the world minimum.
     */
    @Override public int getBaseHeight(WorldInfo world,Random random,int x,int z,HeightMap heightMap){for(int y=HIGH;y>=LOW;y--)if(blockAt(x,y,z)!=Material.AIR)return y+1;return world.getMinHeight();}

    /**
     * floorAt gives the surface block, or null where there is no ground; wallAt gives the block
     * just above the surface only when it is solid; markerAt always returns null.
     */
    Material floorAt(int x,int z){int y=surfaceY(x,z);return y==Integer.MIN_VALUE?null:blockAt(x,y,z);} Material wallAt(int x,int z){int y=surfaceY(x,z);return y==Integer.MIN_VALUE||!blockAt(x,y+1,z).isSolid()?null:blockAt(x,y+1,z);} Material markerAt(int x,int z){return null;}

    /**
     * Resolves one block in this order: height range, put overrides, sky island, ground column. An
     * override of AIR therefore hides the terrain beneath it.
     */
    private Material upright(int side,int index,int y){
        if(y<LOW||y>HIGH)return Material.AIR;Material[] column=detail[side][index];
        if(column!=null&&column[y-LOW]!=null)return column[y-LOW];
        // Inverts index back to world x and z.
        int x=index/SIZE-LIMIT, z=index%SIZE-LIMIT;
        // Sky islands take precedence over the ground column. Their surface gets the biome's top
        // block, and the two layers below are dirt except in biomes 2 and 4.
        if(sky.solid(x,y,z)){int biome=terrain.biomeAt(x,z),top=sky.surfaceY(x,z);if(y==top)return switch(biome){case 1->Material.MOSS_BLOCK;case 2->Material.CALCITE;case 4->Material.DEEPSLATE;default->Material.GRASS_BLOCK;};if(y>=top-2&&biome!=2&&biome!=4)return Material.DIRT;return switch(biome){case 1->Material.TUFF;case 4->Material.BLACKSTONE;default->Material.CALCITE;};}
        int top=tops[index],bottom=bottoms[index]; if(top==0||y>top||y<bottom)return Material.AIR;
        // planTerrain may have raised or lowered a column near spawn, so y is shifted back by that
        // offset to sample the original terrain shape and carve its gaps; inside the spawn 5x5 the
        // top two layers stay solid regardless.
        if(naturalLand[index]){int originalTop=terrain.surfaceY(x, z); int sourceY=y-(top-originalTop); if(!terrain.solid(x, sourceY, z)&&(y<top-1||!reserved(x, z)))return Material.AIR;} int biome=biomes[index];
        // The surface biome is read from a neighbour up to 3 blocks away on each axis, chosen by
        // hash, which frays biome borders on the top layer only.
        if(y==top){int bx=x+Math.floorMod(hash(x,z,73),7)-3,bz=z+Math.floorMod(hash(x,z,74),7)-3;if(inside(bx,bz))biome=terrain.biomeAt(bx,bz);}
        // Steep tops become bare rock, except on the spawn plate.
        if(y==top&&steep[index]&&!reserved(x,z))return switch(biome){case 1->Material.TUFF;case 4->Material.DEEPSLATE;default->Material.CALCITE;};
        if(y==top)return switch(biome){case 1->Material.MOSS_BLOCK;case 2->Material.CALCITE;case 4->Material.DEEPSLATE;case 3->Material.GRASS_BLOCK;default->Material.GRASS_BLOCK;};
        // One dirt layer lies under the top, except in biomes 2 and 4.
        if(y>=top-1&&biome!=2&&biome!=4)return Material.DIRT;
        // Stone stripes repeat every 13 blocks, shifted per column. For example, biome 4 at y 100
        // with band offset 2 gives 102 mod 13 = 11, which is not below 3, so the block is
        // DEEPSLATE.
        int band=Math.floorMod(y+rockBands[index],13); if(biome==4)return band<3?Material.BLACKSTONE:Material.DEEPSLATE; if(biome==1)return band<4?Material.MOSSY_COBBLESTONE:Material.TUFF; return band<2?Material.DIORITE:Material.CALCITE;
    }

    /**
     * Within Chebyshev distance 8 of the origin, the top is clamped to spawnFloor plus or minus
     * max(0, distance-2). The plate is flat up to distance 2; at distance 5, a natural top 9 above
     * spawn becomes spawnFloor+3. The bottom moves by the same amount but not below LOW.
     */
    private void planTerrain(){for(int x=-LIMIT;x<=LIMIT;x++)for(int z=-LIMIT;z<=LIMIT;z++){int naturalTop=terrain.surfaceY(x,z); if(naturalTop==Integer.MIN_VALUE)continue;int index=index(x,z);int top=naturalTop;int distance=Math.max(Math.abs(x),Math.abs(z)); if(distance<8){int rise=Math.max(0,distance-2);top=Math.max(spawnFloor-rise,Math.min(spawnFloor+rise,top));} tops[index]=(short)top; naturalLand[index]=true; bottoms[index]=(short)Math.max(LOW,terrain.bottomY(x,z)+top-naturalTop); biomes[index]=(byte)terrain.biomeAt(x,z); rockBands[index]=(byte)Math.round(3.0*(wave(x,z,29))+2.0*wave(x,z,11));}}
    /**
     * Compares each top with the tops 3 blocks away along x and z, ignoring empty neighbours; the
     * 3-block border is skipped so the offsets stay inside the arrays. For example, tops 100 and
     * 104 differ by 4, so the column is steep.
     */
    private void classifySlopes(){int[] offsets={3*SIZE,-3*SIZE,3,-3};for(int x=-LIMIT+3;x<=LIMIT-3;x++)for(int z=-LIMIT+3;z<=LIMIT-3;z++){int index=index(x,z),top=tops[index];if(top==0)continue;for(int offset:offsets){int other=tops[index+offset];if(other!=0&&Math.abs(other-top)>=4){steep[index]=true;break;}}}}

    /**
     * Marks each dungeon's bounds plus 2 blocks, and a 3x3 patch around every trail point.
     */
    private void reserveDungeons(){for(DreamDungeonPlacement.Site site:dungeonSites){var b=site.plan().dungeon().bounds();for(int x=b.minX()-2;x<=b.maxX()+2;x++)for(int z=b.minZ()-2;z<=b.maxZ()+2;z++)if(inside(x,z))dungeonReserved[index(x,z)]=true;for(var p:site.trail())for(int dx=-1;dx<=1;dx++)for(int dz=-1;dz<=1;dz++)if(inside(p.x()+dx,p.z()+dz))dungeonReserved[index(p.x()+dx,p.z()+dz)]=true;}}
    /**
     * For each floor-level voxel, fills TUFF from the lower of the surface and floor-3 up to the
     * floor, and clears air up to the higher of surface+2 and floor+9. The dungeon voxels are
     * written afterwards, so they replace this fill. Trails get ROOTED_DIRT underfoot except
     * within 12 of the origin, plus three blocks of headroom.
     */
    private void buildDungeons(){for(DreamDungeonPlacement.Site site:dungeonSites){DreamLayout.Dungeon dungeon=site.plan().dungeon();int floor=dungeon.entry().y()-1;for(DreamDungeonGenerator.Voxel v:site.plan().voxels())if(v.y()==floor){int natural=surfaceY(v.x(),v.z());for(int y=Math.min(natural,floor-3);y<floor;y++)put(0,v.x(),y,v.z(),Material.TUFF);for(int y=floor+1;y<=Math.max(natural+2,floor+9);y++)put(0,v.x(),y,v.z(),Material.AIR);}for(DreamDungeonGenerator.Voxel v:site.plan().voxels())put(0,v.x(),v.y(),v.z(),v.material());for(DreamLayout.BlockPos p:site.trail()){if(!reservedExpanded(p.x(),p.z(),10))put(0,p.x(),p.y()-1,p.z(),Material.ROOTED_DIRT);for(int y=p.y();y<=p.y()+2;y++)put(0,p.x(),y,p.z(),Material.AIR);}}}
    List<DreamDungeonPlacement.Site> dungeonSites(){return dungeonSites;}

    /**
     * Skips empty, steep and near-spawn columns. pick is 0..99, so at density 100 columns with
     * pick below 72 are resurfaced as grass or moss, and those below 44 also get a plant; biomes 2
     * and 4 and low-wave areas stay bare.
     */
    private void decorate(int side){for(int x=-LIMIT;x<=LIMIT;x++)for(int z=-LIMIT;z<=LIMIT;z++){int index=index(x,z),y=tops[index];if(y==0||steep[index]||reservedExpanded(x,z,3)||density==0)continue;double n=wave(x,z,10)+0.6*wave(x,z,23);int pick=Math.floorMod(hash(x,z,44),100); if(pick>=density*0.72||biomes[index]==2||biomes[index]==4||n<-0.15)continue; put(side,x,y,z,n>0.5?Material.MOSS_BLOCK:Material.GRASS_BLOCK); if(pick<density*0.44)put(side,x,y+1,z,n>0.45?(pick%4==0?Material.PINK_TULIP:Material.SHORT_GRASS):(pick%8==0?Material.DANDELION:Material.SHORT_GRASS));}
        // Tree and crystal sites sit on a 14-block grid, each jittered by 0..6, and are chosen
        // with probability density percent. A site needs all 81 cells of its 9x9 footprint to be
        // land within 4 blocks of its height. Biomes 0, 2 and 4 add their own extra tests, and a
        // biome outside 0..4 throws.
        for(int x=-226;x<=226;x+=14)for(int z=-226;z<=226;z+=14){int px=x+Math.floorMod(hash(x,z,1),7),pz=z+Math.floorMod(hash(x,z,2),7);if(!inside(px,pz)||tops[index(px,pz)]==0||Math.floorMod(hash(x,z,3),100)>=density||reservedExpanded(px,pz,6)||wave(px,pz,24)<-0.15)continue;boolean safe=true;int y=tops[index(px,pz)];for(int dx=-4;dx<=4;dx++)for(int dz=-4;dz<=4;dz++)if(tops[index(px+dx,pz+dz)]==0||Math.abs(tops[index(px+dx,pz+dz)]-y)>4)safe=false;if(!safe)continue;switch(biomes[index(px,pz)]){case 0->{if(wave(px,pz,42)>0.18)tree(side,px,y+1,pz,Material.CHERRY_LOG,Material.CHERRY_LEAVES);}case 1->tree(side,px,y+1,pz,Material.DARK_OAK_LOG,Material.DARK_OAK_LEAVES);case 2->{if(Math.floorMod(hash(x,z,4),3)==0)crystal(side,px,y+1,pz,Material.AMETHYST_BLOCK,3+Math.floorMod(hash(x,z,4),4));}case 3->tree(side,px,y+1,pz,Material.BIRCH_LOG,Material.AZALEA_LEAVES);case 4->{if(Math.floorMod(hash(x,z,9),3)==0)crystal(side,px,y+1,pz,Material.BASALT,3);}default->throw new IllegalStateException();}}}

    /**
     * Outcrops form only in biomes 2 and 4 at 9-block spacing, with a chance of density*0.28 or
     * density*0.10 percent. A site needs its whole 7x7 to be land; amethyst reaches height 2..5
     * and basalt 2..4.
     */
    private void crystalOutcrops(int side){for(int x=-222;x<=222;x+=9)for(int z=-222;z<=222;z+=9){int index=index(x,z),biome=biomes[index],y=tops[index];if(y==0||!naturalLand[index]||(biome!=2&&biome!=4)||reservedExpanded(x,z,3)||Math.floorMod(hash(x,z,91),100)>=density*(biome==2?.28:.10))continue;boolean supported=true;for(int dx=-3;dx<=3;dx++)for(int dz=-3;dz<=3;dz++)if(tops[index(x+dx,z+dz)]==0)supported=false;if(supported)crystal(side,x,y+1,z,biome==2?Material.AMETHYST_BLOCK:Material.BASALT,biome==2?2+Math.floorMod(hash(x,z,92),4):2+Math.floorMod(hash(x,z,93),3));}}
    /**
     * Placement is all or nothing. A candidate is kept only if every voxel is inside the world and
     * height range, outside the 29x29 spawn area and dungeon ground, and on a replaceable block.
     * Candidates are checked in order, so one placed earlier can block a later overlapping one.
     * Empty candidates are dropped, and the result is an unmodifiable copy.
     */
    private List<DreamObjectGenerator.Feature> placeNaturalObjects(){List<DreamObjectGenerator.Feature> candidates=DreamObjectGenerator.generate(seed,objectDensity,new DreamObjectGenerator.Surface(){public int height(int x,int z,boolean upper){return upper?sky.surfaceY(x,z):surfaceY(x,z);}public int biome(int x,int z){return terrain.biomeAt(x,z);}});List<DreamObjectGenerator.Feature> placed=new ArrayList<>();for(DreamObjectGenerator.Feature candidate:candidates){boolean clear=!candidate.voxels().isEmpty();for(DreamObjectGenerator.Voxel v:candidate.voxels()){if(!inside(v.x(),v.z())||v.y()<LOW||v.y()>HIGH||reservedExpanded(v.x(),v.z(),12)||dungeonReserved[index(v.x(),v.z())]||!objectReplaceable(blockAt(v.x(),v.y(),v.z()))){clear=false;break;}}if(!clear)continue;for(DreamObjectGenerator.Voxel v:candidate.voxels())put(0,v.x(),v.y(),v.z(),v.material());placed.add(candidate);}return List.copyOf(placed);}
    List<DreamObjectGenerator.Feature> objects(){return objects;}
    /** Dresses ground and sky-island surfaces with ground cover, skipping spawn and dungeon areas. */
    private void groundCover(){if(accentDensity==0)return;for(int x=-244;x<=244;x++)for(int z=-244;z<=244;z++){if(reservedExpanded(x,z,10)||dungeonReserved[index(x,z)])continue;int biome=terrain.biomeAt(x,z);dressSurface(x,z,false,biome);dressSurface(x,z,true,biome);}}
    /**
     * Slope is the largest height step to the four direct neighbours; a missing neighbour ends the
     * call, so surface edges stay undressed. Tops at MAX_Y-1 or higher are skipped so that top+1
     * stays in range.
     */
    private void dressSurface(int x,int z,boolean upper,int biome){int top=upper?sky.surfaceY(x,z):surfaceY(x,z);if(top==Integer.MIN_VALUE||top>=MAX_Y-1)return;int slope=0;for(int direction=0;direction<4;direction++){int nx=x+(direction==0?-1:direction==1?1:0),nz=z+(direction==2?-1:direction==3?1:0),next=upper?sky.surfaceY(nx,nz):surfaceY(nx,nz);if(next==Integer.MIN_VALUE)return;slope=Math.max(slope,Math.abs(next-top));}
        // The surface block is swapped only when air or light sits above it, or when the new block
        // is itself soil, so existing plants keep soil under them.
        Material above=blockAt(x,top+1,z);if(!objectReplaceable(above))return;Material ground=DreamGroundCover.ground(seed,x,z,biome,slope,accentDensity);if(ground!=null&&(above==Material.AIR||above==Material.LIGHT||plantSoil(ground)))put(0,x,top,z,ground);
        // Cover is placed only when the block now at the top, possibly just replaced, is soil.
        Material cover=DreamGroundCover.cover(seed,x,z,biome,slope,accentDensity);if(cover!=null&&plantSoil(blockAt(x,top,z)))put(0,x,top+1,z,cover);}
    /**
     * Blocks that can carry plants.
     */
    private static boolean plantSoil(Material material){return switch(material){case GRASS_BLOCK,DIRT,COARSE_DIRT,ROOTED_DIRT,MOSS_BLOCK->true;default->false;};}
    /**
     * Blocks that objects and surface changes may overwrite: air, light and the small plants the
     * passes place.
     */
    private static boolean objectReplaceable(Material material){return switch(material){case AIR,LIGHT,SHORT_GRASS,TALL_GRASS,PINK_TULIP,DANDELION,RED_MUSHROOM,BROWN_MUSHROOM,ALLIUM,BLUE_ORCHID,WHITE_TULIP,AZURE_BLUET->true;default->false;};}
    /**
     * The threshold falls as accentDensity rises: 0.60 at 0, 0.405 at 65, 0.30 at 100. Roots hang
     * under sky islands in biomes 0, 1 and 3, in one column in five where the roots noise passes.
     * Their length is 2 plus min(9, excess*22), so an excess of 0.2 gives 6. They grow down
     * through air, stop 8 above the ground, and only a run that reaches full length ends in
     * HANGING_ROOTS.
     */
    private void naturalAccents(){if(accentDensity==0)return;double threshold=.60-accentDensity*.003;for(int x=-244;x<=244;x++)for(int z=-244;z<=244;z++){if(reservedExpanded(x,z,10))continue;int biome=terrain.biomeAt(x,z);double patch=DreamTerrain.fractal(seed+811L,x/19.0,z/19.0);if(patch>threshold){accentSurface(x,z,surfaceY(x,z),biome,patch-threshold);accentSurface(x,z,sky.surfaceY(x,z),biome,patch-threshold);}int bottom=sky.bottomY(x,z);if(bottom!=Integer.MIN_VALUE&&(biome==0||biome==1||biome==3)){double roots=DreamTerrain.fractal(seed+812L,x/8.0,z/8.0);if(roots>=threshold&&Math.floorMod(hash(x,z,813),5)==0){int length=2+(int)Math.min(9,(roots-threshold)*22.0);for(int y=bottom-1;y>=bottom-length&&y>surfaceY(x,z)+8&&blockAt(x,y,z)==Material.AIR;y--)put(0,x,y,z,y==bottom-length?Material.HANGING_ROOTS:Material.MANGROVE_ROOTS);}}}}
    /**
     * Tops within 12 of HIGH are skipped so pillars of up to 8 fit. A pillar stops at the first
     * non-air block, and none stands on dungeon ground.
     */
    private void accentSurface(int x,int z,int top,int biome,double strength){if(top==Integer.MIN_VALUE||top>=HIGH-12)return;if(biome==2||biome==4){if(dungeonReserved[index(x,z)])return;int height=(int)Math.min(8,strength*22.0);for(int dy=1;dy<=height&&blockAt(x,top+dy,z)==Material.AIR;dy++)put(0,x,top+dy,z,biome==2?Material.AMETHYST_BLOCK:Material.BASALT);return;}if(Math.floorMod(hash(x,z,814),100)>=accentDensity*.55||blockAt(x,top+1,z)!=Material.AIR)return;Material flower=biome==1?Material.RED_MUSHROOM:biome==3?(strength>.18?Material.ALLIUM:Material.BLUE_ORCHID):(strength>.18?Material.WHITE_TULIP:Material.AZURE_BLUET);put(0,x,top+1,z,flower);}
    /**
     * Sky trees are rare: a column passes the hash test with odds of density*0.13 in 10000, about
     * 13 in 10000 at density 100. It also needs a 7x7 island patch within 3 blocks of its height.
     */
    private void skyVegetation(){if(density==0)return;for(int x=-235;x<=235;x++)for(int z=-235;z<=235;z++){int y=sky.surfaceY(x,z);if(y==Integer.MIN_VALUE)continue;int biome=terrain.biomeAt(x,z);if(biome==2||biome==4||Math.floorMod(hash(x,z,821),10000)>=density*.13||DreamTerrain.fractal(seed+822L,x/28.0,z/28.0)<-.10)continue;boolean safe=true;for(int dx=-3;dx<=3;dx++)for(int dz=-3;dz<=3;dz++){int other=sky.surfaceY(x+dx,z+dz);if(other==Integer.MIN_VALUE||Math.abs(other-y)>3)safe=false;}if(safe)tree(0,x,y+1,z,biome==1?Material.DARK_OAK_LOG:biome==3?Material.BIRCH_LOG:Material.CHERRY_LOG,biome==1?Material.DARK_OAK_LEAVES:biome==3?Material.AZALEA_LEAVES:Material.CHERRY_LEAVES);}}

    /**
     * Height is 7..11 and canopy spread 4..6. The trunk leans one block per 4 rises on x and per 5
     * on z, and trees 10 or taller get a thicker base. The base and its four neighbours are filled
     * down to the ground when it lies within 5 blocks; a sky surface below y is used first,
     * otherwise the ground surface. Four branches at quarter turns, rotated by a hashed angle,
     * climb 4 blocks over 8 steps to leaf clusters, and a crown sits above the top.
     */
    private void tree(int side,int x,int y,int z,Material trunk,Material leaves){int h=7+Math.floorMod(hash(x,z,17),5),spread=4+Math.floorMod(hash(x,z,18),3),leanX=Math.floorMod(hash(x,z,19),3)-1,leanZ=Math.floorMod(hash(x,z,20),3)-1;for(int dy=0;dy<h;dy++){int xx=x+leanX*dy/4,zz=z+leanZ*dy/5;feature(side,xx,y+dy,zz,trunk);if(dy<3&&h>=10)feature(side,xx+1,y+dy,zz,trunk);}for(int dx=-1;dx<=1;dx++)for(int dz=-1;dz<=1;dz++)if(Math.abs(dx)+Math.abs(dz)<=1){int ground=sky.surfaceY(x+dx,z+dz);if(ground==Integer.MIN_VALUE||ground>=y)ground=surfaceY(x+dx,z+dz);if(ground!=Integer.MIN_VALUE&&y-ground<=5)for(int yy=ground+1;yy<=y;yy++)feature(side,x+dx,yy,z+dz,trunk);}for(int branch=0;branch<4;branch++){double angle=branch*Math.PI/2.0+(hash(x,z,21)&15)*.12;int endX=x+(int)Math.round(Math.cos(angle)*spread),endZ=z+(int)Math.round(Math.sin(angle)*spread),endY=y+h-1+branch%2;for(int step=0;step<=7;step++){double t=step/7.0;int xx=(int)Math.round(x+(endX-x)*t),zz=(int)Math.round(z+(endZ-z)*t),yy=y+h-5+(int)Math.round(t*4);feature(side,xx,yy,zz,trunk);}canopy(side,endX,endY,endZ,4+branch%2,2+branch%2,leaves);}canopy(side,x+leanX,y+h+1,z+leanZ,spread,3,leaves);feature(side,x+2,y+h-3,z,Material.SHROOMLIGHT);} 
    /**
     * Fills an ellipsoid whose edge is wobbled by noise, so cells count while their normalised
     * distance is at most about 0.91..1.19. It never replaces a block whose name ends in _LOG, so
     * trunks and branches stay visible.
     */
    private void canopy(int side,int x,int y,int z,int radius,int vertical,Material leaves){for(int dx=-radius;dx<=radius;dx++)for(int dz=-radius;dz<=radius;dz++)for(int dy=-vertical;dy<=vertical;dy++){double shape=(double)(dx*dx+dz*dz)/(radius*radius)+(double)(dy*dy)/(vertical*vertical),jitter=1.05+.14*wave(x+dx,z+dz,4);if(shape>jitter)continue;int xx=x+dx,zz=z+dz,yy=y+dy;if(inside(xx,zz)&&yy>=LOW&&yy<=HIGH&&!upright(side,index(xx,zz),yy).name().endsWith("_LOG"))feature(side,xx,yy,zz,leaves);}}
    /**
     * Gate for all tree and crystal blocks. A block is placed only above the ground surface,
     * outside dungeon ground and sky island rock, and on the spawn plate only more than 4 above
     * the surface.
     */
    private void feature(int side,int x,int y,int z,Material material){if(inside(x,z)&&!dungeonReserved[index(x,z)]&&y>surfaceY(x,z)&&!sky.solid(x,y,z)&&(!reserved(x,z)||y>surfaceY(x,z)+4))put(side,x,y,z,material);}
    /**
     * Each cell of a 5x5 gets the height minus its rounded-up distance, plus 0 or 1; for height 4
     * at a diagonal neighbour, hypot 1.41 rounds up to 2, giving 2 or 3. A cell is built only
     * where its ground is within 3 of the base, and it starts at its own ground.
     */
    private void crystal(int side,int x,int y,int z,Material material,int height){for(int dx=-2;dx<=2;dx++)for(int dz=-2;dz<=2;dz++){int h=height-(int)Math.ceil(Math.hypot(dx,dz))+Math.floorMod(hash(x+dx,z+dz,61),2),ground=surfaceY(x+dx,z+dz);if(ground!=Integer.MIN_VALUE&&Math.abs(ground+1-y)<=3)for(int dy=0;dy<h;dy++)feature(side,x+dx,ground+1+dy,z+dz,material);}}
    /**
     * The biome index also selects DreamBiome by ordinal, so both orders must agree. The id string
     * encodes every constructor setting; its "v" number is LAYOUT_VERSION.
     */
    private DreamLayout makeLayout(){var areas=new ArrayList<DreamLayout.BiomeArea>();for(var area:plan.biomes){var p=area.point();areas.add(new DreamLayout.BiomeArea("biome-"+area.biome(),DreamLayout.DreamBiome.values()[area.biome()],0,new DreamLayout.BlockPos(p.x(),surfaceY(p.x(),p.z())+1,p.z()),48));}return new DreamLayout(new DreamLayout.BlockPos(0,spawnFloor+1,0),dungeonSites.stream().map(site->site.plan().dungeon()).toList(),WORLD_BOUNDS,"dream-landscape-v"+LAYOUT_VERSION+"-"+Long.toUnsignedString(seed,16)+"-d"+density+"-l"+(ambientLight?1:0)+"-s"+skyDensity+"-a"+accentDensity+"-o"+objectDensity+"-u"+(dungeonsEnabled?1:0),List.of(),areas);}
    /**
     * Allocates a 192-entry column on first write; writes outside the square or the height range
     * are dropped.
     */
    private void put(int side,int x,int y,int z,Material material){if(!inside(x,z)||y<LOW||y>HIGH)return;int index=index(x,z);if(detail[side][index]==null)detail[side][index]=new Material[HIGH-LOW+1];detail[side][index][y-LOW]=material;}
    /**
     * For the listed wood blocks, the axis follows the matching neighbours on x versus z, with
     * ties going to X; the listed leaves are made persistent so they do not decay.
     */
    private void writeBlock(ChunkData data,int x,int y,int z,Material material,int worldX,int worldZ){data.setBlock(x,y,z,material);if((material==Material.OAK_WOOD||material==Material.DARK_OAK_WOOD||material==Material.BIRCH_WOOD)&&data.getBlockData(x,y,z) instanceof Orientable log){int alongX=(blockAt(worldX-1,y,worldZ)==material?1:0)+(blockAt(worldX+1,y,worldZ)==material?1:0),alongZ=(blockAt(worldX,y,worldZ-1)==material?1:0)+(blockAt(worldX,y,worldZ+1)==material?1:0);log.setAxis(alongX>=alongZ?Axis.X:Axis.Z);data.setBlock(x,y,z,log);}if((material==Material.CHERRY_LEAVES||material==Material.DARK_OAK_LEAVES||material==Material.AZALEA_LEAVES)&&data.getBlockData(x,y,z) instanceof Leaves leaves){leaves.setPersistent(true);data.setBlock(x,y,z,leaves);}}
    /**
     * reservedExpanded tests a square around the origin of half-width 2+pad, so pad 10 covers |x|
     * and |z| up to 12. wave is bounded to -1..1, and its phase, taken from 16 mixed seed bits,
     * spans about 0..2π. hash mixes seed, x, z and salt, so each salt gives a separate per-column
     * value. inside widens to long so that Math.abs of Integer.MIN_VALUE, the surfaceY sentinel,
     * cannot wrap negative and pass.
     */
    private static boolean reserved(int x,int z){return reservedExpanded(x,z,0);} private static boolean reservedExpanded(int x,int z,int pad){return Math.abs(x)<=2+pad&&Math.abs(z)<=2+pad;} private double wave(int x,int z,int scale){double phase=(mix(seed+scale)&0xffffL)/10430.0;return(Math.sin(x/(double)scale+phase)+Math.cos(z/(scale*.83)-phase)+.5*Math.sin((x+z)/(scale*.6)+phase))/2.5;} private int hash(int x,int z,int salt){return (int)mix(seed^((long)x<<32)^(z&0xffffffffL)^(salt*-7046029254386353131L));} private static int index(int x,int z){return (x+LIMIT)*SIZE+z+LIMIT;} private static boolean inside(int x,int z){return Math.abs((long)x)<=LIMIT&&Math.abs((long)z)<=LIMIT;} private static long mix(long v){v=(v^(v>>>33))*-49064778989728563L;v=(v^(v>>>33))*-4265267296055464877L;return v^(v>>>33);} }
