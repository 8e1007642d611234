// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.loot;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Marks mobs whose loot a plugin handles, and rolls the extra drops of a kill. */
public interface MobLootInterface {
    /** Marks the entity (PDC brirotor_core:loot_owner = plugin name) as owned by the plugin. */
    void claim(Plugin plugin, Entity entity);

    /** Marks the entity (PDC brirotor_core:loot_rolled) as having had its loot rolled. */
    void markRolled(Entity entity);

    /** Extra drops for the kill: rolls every table registered as "<namespace>:entities/<entity type>". */
    Iterable<ItemStack> extras(Plugin plugin, MobLoot.Kill kill, Consumer<String> problems);
}
