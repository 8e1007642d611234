// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The rules the core applies to every visitor of a managed world. */
public final class VisitPolicy {
    final GameMode gameMode;
    final boolean invulnerable, lockInventory, fullFood, isolateExperience;
    final int cooldownSeconds;
    final Set<String> allowCommands, blockRegionKinds;
    final Function<Player, Map<Integer, ItemStack>> toolKit;
    final BiFunction<Player, Location, Location> returnTo;

    private VisitPolicy(Builder b) {
        gameMode = b.gameMode;
        invulnerable = b.invulnerable;
        lockInventory = b.lockInventory;
        fullFood = b.fullFood;
        isolateExperience = b.isolateExperience;
        cooldownSeconds = b.cooldownSeconds;
        allowCommands = b.allowCommands;
        blockRegionKinds = b.blockRegionKinds;
        toolKit = b.toolKit;
        returnTo = b.returnTo;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Lower-cased, so command and kind checks ignore case. */
    private static Set<String> lower(Stream<String> values) {
        return values.map(v -> v.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }

    public static final class Builder {
        private GameMode gameMode;
        private boolean invulnerable, lockInventory, fullFood, isolateExperience;
        private int cooldownSeconds;
        private Set<String> allowCommands = Set.of(), blockRegionKinds = Set.of();
        private Function<Player, Map<Integer, ItemStack>> toolKit = p -> Map.of();
        private BiFunction<Player, Location, Location> returnTo = (p, origin) -> origin;

        public Builder gameMode(GameMode mode) { gameMode = mode; return this; }
        public Builder invulnerable(boolean on) { invulnerable = on; return this; }
        public Builder lockInventory(boolean on) { lockInventory = on; return this; }
        public Builder fullFood(boolean on) { fullFood = on; return this; }
        public Builder cooldownSeconds(int seconds) { cooldownSeconds = Math.max(0, seconds); return this; }
        public Builder isolateExperience(boolean on) { isolateExperience = on; return this; }
        /** The only commands a visitor may run; none listed means every command is allowed. */
        public Builder allowCommands(String... labels) { allowCommands = lower(Stream.of(labels)); return this; }
        public Builder blockRegionKinds(List<String> kinds) { blockRegionKinds = lower(kinds.stream()); return this; }
        /** Hotbar slot to item, given to each visitor and recognised by VisitsInterface.isTool. */
        public Builder toolKit(Function<Player, Map<Integer, ItemStack>> kit) { toolKit = kit; return this; }
        /** Where a visitor goes back to, from the origin; a null answer means the origin. */
        public Builder returnTo(BiFunction<Player, Location, Location> target) { returnTo = target; return this; }
        public VisitPolicy build() { return new VisitPolicy(this); }
    }
}
