/*
 * Scans a small box of blocks around a bed, maps each block material to a comfort category, and
 * adds the ART category when a painting or item frame is near. It returns a Result whose
 * multiplier grows linearly with the number of distinct categories found, so repeated items of one
 * kind add nothing.
 */
package at.brirotor.insomnia.service;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;

/**
 * Bewertet Alltagsgegenstände im Schlafzimmer als Komfortfaktor.
 *
 * <p>Nur um den Bettblock werden wenige Blöcke geprüft. Jede der sechs Kategorien
 * zählt einmal, egal wie viele Exemplare stehen.</p>
 */
public final class BedroomComfort {

    public enum Category { SOFT, PLANT, BOOKS, LIGHT, ART, STORAGE }

    public record Result(Set<Category> found) {
        /**
         * The empty check is needed because EnumSet.copyOf rejects an empty collection that is not
         * itself an EnumSet. Set.copyOf then makes the stored set unmodifiable.
         */
        public Result { found = found.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(found)); }
        public int count() { return found.size(); }
        public Set<Category> missing() {
            EnumSet<Category> all = EnumSet.allOf(Category.class);
            all.removeAll(found);
            return all;
        }
        /**
         * A negative per-category value is clamped to zero, so the result is never below 1. For
         * example, 0.05 with three categories gives 1.15.
         */
        public double multiplier(double perCategory) { return 1D + Math.max(0D, perCategory) * found.size(); }
    }

    private BedroomComfort() {
    }

    /**
     * The checks run in order, and the first match wins. Suffix and prefix checks on the enum name
     * cover every colour variant of carpets, wool, candles and shulker boxes. ART is never
     * returned here.
     */
    public static Category classify(Material material) {
        String name = material.name();
        if (name.endsWith("_CARPET") || name.endsWith("_WOOL")) return Category.SOFT;
        if (name.startsWith("POTTED_") || material == Material.FLOWER_POT || material == Material.AZALEA
                || material == Material.FLOWERING_AZALEA || material == Material.SPORE_BLOSSOM) return Category.PLANT;
        if (material == Material.BOOKSHELF || material == Material.CHISELED_BOOKSHELF || material == Material.LECTERN) return Category.BOOKS;
        if (material == Material.LANTERN || material == Material.SOUL_LANTERN || material == Material.CANDLE
                || name.endsWith("_CANDLE") || name.endsWith("_CANDLE_CAKE") || material == Material.CANDLE_CAKE) return Category.LIGHT;
        if (material == Material.CHEST || material == Material.BARREL || material == Material.TRAPPED_CHEST
                || name.endsWith("SHULKER_BOX") || material == Material.DECORATED_POT) return Category.STORAGE;
        return null;
    }

    /**
     * Scannt den Bereich um den Bettblock.
     * Nur geladene Chunks werden geprüft; nicht geladene Chunks werden dafür nicht geladen.
     */
    public static Result scan(Location bed, int radius) {
        World world = bed.getWorld();
        // The radius is clamped to between 1 and 8, so the scan covers at most 17 by 17 columns.
        int r = Math.max(1, Math.min(8, radius));
        EnumSet<Category> found = EnumSet.noneOf(Category.class);
        int bx = bed.getBlockX(), by = bed.getBlockY(), bz = bed.getBlockZ();
        for (int x = -r; x <= r && found.size() < Category.values().length; x++) {
            for (int z = -r; z <= r; z++) {
                // Shifting by 4 turns block coordinates into chunk coordinates.
                if (!world.isChunkLoaded((bx + x) >> 4, (bz + z) >> 4)) continue;
                for (int y = -1; y <= 3; y++) {
                    // This skips layers outside the world height, which can happen for beds near
                    // the bottom or top.
                    if (by + y < world.getMinHeight() || by + y >= world.getMaxHeight()) continue;
                    Block block = world.getBlockAt(bx + x, by + y, bz + z);
                    Category category = classify(block.getType());
                    if (category != null) found.add(category);
                }
            }
        }
        // Bilder und Rahmen sind Entitäten, keine Blöcke; es zählt nur ihr Vorhandensein.
        if (!world.getNearbyEntities(bed, r + 0.5D, 3.5D, r + 0.5D,
                entity -> entity instanceof Painting
                        || entity instanceof ItemFrame).isEmpty()) {
            found.add(Category.ART);
        }
        return new Result(found);
    }
}
