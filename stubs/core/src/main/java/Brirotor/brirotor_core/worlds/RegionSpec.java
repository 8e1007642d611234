// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import java.util.Map;
import java.util.Set;

/** A region of a managed world: a square around x/z 0 with its kind, priority, tags and flags. */
public record RegionSpec(String id, String kind, int priority, int halfSize, Set<String> tags, Map<String, ?> flags) {
    public static RegionSpec square(String id, String kind, int priority, int halfSize, Set<String> tags,
                                    Map<String, ?> flags) {
        return new RegionSpec(id, kind, priority, halfSize, Set.copyOf(tags), Map.copyOf(flags));
    }
}
