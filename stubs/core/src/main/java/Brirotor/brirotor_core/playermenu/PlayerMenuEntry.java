// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.playermenu;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One entry of the player menu a viewer opens on a target. */
public final class PlayerMenuEntry {
    @FunctionalInterface
    public interface ClickHandler {
        PlayerMenu.Result onClick(Player viewer, Player target, PlayerMenu.Click click);
    }

    final String id;
    final int priority;
    final BiPredicate<Player, Player> visibleWhen;
    final BiFunction<Player, Player, ItemStack> icon;
    final ClickHandler onClick;

    private PlayerMenuEntry(Builder b) {
        id = b.id;
        priority = b.priority;
        visibleWhen = b.visibleWhen;
        icon = Objects.requireNonNull(b.icon, "icon");
        onClick = b.onClick;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visibleWhen = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private ClickHandler onClick;

        private Builder(String id) {
            this.id = id;
        }

        /** Entries are listed by ascending priority. */
        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder visibleWhen(BiPredicate<Player, Player> visibleWhen) {
            this.visibleWhen = visibleWhen;
            return this;
        }

        /** The entry's item for (viewer, target); null hides the entry. */
        public Builder icon(BiFunction<Player, Player, ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder onClick(ClickHandler onClick) {
            this.onClick = onClick;
            return this;
        }

        public PlayerMenuEntry build() {
            return new PlayerMenuEntry(this);
        }
    }
}
