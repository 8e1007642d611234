// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

/** Supplies the top rows of a ranking on demand, best first. */
@FunctionalInterface
public interface RankingSource {
    List<Row> top(int limit);

    record Row(UUID player, String name, long value) {
    }
}
