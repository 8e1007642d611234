/*
 * Adds or removes the "nights" and "dreams" rankings on the sleep placeholder namespace according
 * to two switches. Each ranking queries SleepCounts for its top rows when asked and converts them
 * to the core's row type.
 */
package at.brirotor.insomnia;

import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.RankingInfo;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.RankingSource;

import at.brirotor.insomnia.service.SleepCounts;

import java.util.List;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

final class InsomniaRankings {

    static final String NIGHTS = "nights";

    static final String DREAMS = "dreams";

    private InsomniaRankings() {}

    static void apply(Plugin owner, PlaceholderInterface registry, boolean nightsOn, boolean dreamsOn, // NOSONAR
                      SleepCounts counts, UnaryOperator<String> ref) {
        // With both rankings off, it only looks up an existing namespace, so no namespace is
        // created just to clear it.
        if (!nightsOn && !dreamsOn) {
            registry.namespace(InsomniaPlaceholders.NAMESPACE).ifPresent(namespace -> {
                namespace.removeRanking(NIGHTS);
                namespace.removeRanking(DREAMS);
            });
            return;
        }
        // This point is reached only when at least one ranking is on.
        PlaceholderNamespace ns = registry.register(owner, InsomniaPlaceholders.NAMESPACE);
        if (nightsOn) {
            ns.ranking(NIGHTS, RankingInfo.of(ref.apply("rankings.nights.label"),
                            ref.apply("rankings.nights.description")),
                    n -> rows(counts.topNights(n)));
        } else {
            ns.removeRanking(NIGHTS);
        }
        if (dreamsOn) {
            ns.ranking(DREAMS, RankingInfo.of(ref.apply("rankings.dreams.label"),
                            ref.apply("rankings.dreams.description")),
                    n -> rows(counts.topDreams(n)));
        } else {
            ns.removeRanking(DREAMS);
        }
    }

    private static List<RankingSource.Row> rows(List<SleepCounts.Row> rows) {
        // Copies player, name and value one to one, keeping the order.
        return rows.stream().map(r -> new RankingSource.Row(r.player(), r.name(), r.value())).toList();
    }
}
