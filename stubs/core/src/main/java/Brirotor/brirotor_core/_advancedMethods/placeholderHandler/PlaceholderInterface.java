// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.Optional;

import org.bukkit.OfflinePlayer;

/**
 * Placeholder registry. Other plugins resolve text such as "%sleep_fatigue%" or ranking rows
 * "%sleep_top_nights_1_name%" / "%sleep_top_nights_1_value%" through resolve.
 */
public interface PlaceholderInterface {
    /** Creates the namespace for the owner or returns the existing one. */
    PlaceholderNamespace register(org.bukkit.plugin.Plugin owner, String namespace);

    /** The namespace when it exists; never creates one. */
    Optional<PlaceholderNamespace> namespace(String namespace);

    /** Replaces every known placeholder in the text with its value for the player ("" for no data). */
    String resolve(String text, OfflinePlayer player);

    /** The top rows of a ranking, empty when it does not exist. */
    List<RankingSource.Row> top(String namespace, String ranking, int limit);
}
