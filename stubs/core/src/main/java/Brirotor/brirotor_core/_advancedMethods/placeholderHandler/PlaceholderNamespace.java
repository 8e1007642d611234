// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

/** A plugin's placeholder namespace: values appear as %<namespace>_<key>%. */
public interface PlaceholderNamespace {
    /** Adds the value, replacing one with the same key. */
    PlaceholderNamespace add(PlaceholderValue value);

    /** Adds or replaces a ranking; its rows come from the source whenever asked. */
    PlaceholderNamespace ranking(String id, RankingInfo info, RankingSource source);

    /** Drops a ranking; harmless when absent. */
    PlaceholderNamespace removeRanking(String id);
}
