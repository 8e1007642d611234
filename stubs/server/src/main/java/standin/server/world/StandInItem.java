// Stand-in server: a dropped item entity in memory.
package standin.server.world;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    StandInItem(StandInWorld world, Location at, ItemStack stack) {
        super(world, at, UUID.randomUUID(), EntityType.ITEM);
        this.stack = stack;
    }

    @Override void tick() { if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) pickupDelay--; }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setPickupDelay(int delay) { pickupDelay = Math.min(delay, Short.MAX_VALUE); }
}
