// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import java.util.function.Function;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * One placeholder of a namespace. A viewer value works for any (also offline) player; a player
 * value needs the player online. A null result means "no data".
 */
public final class PlaceholderValue {
    private final String key;
    private final Function<OfflinePlayer, ?> value;

    private PlaceholderValue(String key, Function<OfflinePlayer, ?> value) {
        this.key = key;
        this.value = value;
    }

    public static PlaceholderValue viewer(String key, Function<? super OfflinePlayer, ?> value) {
        return new PlaceholderValue(key, value::apply);
    }

    public static PlaceholderValue player(String key, Function<Player, ?> value) {
        return new PlaceholderValue(key, who -> who instanceof Player online ? value.apply(online) : null);
    }

    /** Accepted but not used: the stand-in core lists no placeholder descriptions. */
    public PlaceholderValue description(String descriptionRef) {
        return this;
    }

    public String key() {
        return key;
    }

    /** The value for the player, or null when there is none. */
    public Object valueFor(OfflinePlayer who) {
        return value.apply(who);
    }
}
