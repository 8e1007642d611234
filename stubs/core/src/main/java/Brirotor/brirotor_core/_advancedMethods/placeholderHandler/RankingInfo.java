// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

/** Label and description (lang refs or plain text) of a ranking. */
public record RankingInfo(String labelRef, String descriptionRef) {
    public static RankingInfo of(String labelRef, String descriptionRef) {
        return new RankingInfo(labelRef, descriptionRef);
    }
}
