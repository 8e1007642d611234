// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat;

import org.bukkit.GameRule;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Gameplay checks that differ between server versions. */
public final class GameplayCompatInterface {
    GameplayCompatInterface() {}

    /** The boolean game rule under either name (the pairs name the legacy or the new rule first). */
    @SuppressWarnings("unchecked")
    public GameRule<Boolean> booleanGameRule(String name, String altName) {
        return (GameRule<Boolean>) CompatInterface.constant(GameRule.class, name, altName);
    }

    public boolean hasFixedPose(Player player) {
        return player.hasFixedPose();
    }

    public boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    public boolean isInLava(Player player) {
        return player.isInLava();
    }

    public boolean isSolid(Block block) {
        return block.getType().isSolid();
    }
}
