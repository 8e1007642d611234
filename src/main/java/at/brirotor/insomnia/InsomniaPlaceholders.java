/*
 * Publishes per-player placeholders under the "sleep" namespace and sets up the sleep rankings.
 * The first register adapts the config and services into a Source, and the second builds every
 * value from that Source alone. Each value gives an empty string when its feature is off, null
 * when the player has no fatigue state where one is needed, and otherwise the figure. rankings
 * guards the InsomniaRankings call against a core without ranking support.
 */
package at.brirotor.insomnia;

import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SleepCounts;
import at.brirotor.insomnia.service.SleepService;
import at.brirotor.insomnia.service.StimulantForecast;
import at.brirotor.insomnia.ui.Messages;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class InsomniaPlaceholders {

    static final String NAMESPACE = "sleep";

    /**
     * Placeholder keys in the order they are added below. When lang is present, each also gets a
     * placeholder.<key> description.
     */
    static final List<String> KEYS = List.of("fatigue", "fatigue_int", "debt", "stage", "stage_name",
            "sleeping", "rested_minutes", "rested", "caffeine_seconds", "caffeine_doses");

    private InsomniaPlaceholders() {}

    static PlaceholderNamespace register(PlaceholderInterface placeholders, Plugin owner, Lang lang,
            InsomniaConfig config, FatigueService fatigue, SleepService sleep, RestedBonusService rested) {
        return register(placeholders, owner, lang, new Source() {
            public boolean fatigueOn() { return config.fatigueEnabled(); }
            public boolean sleepOn() { return config.sleepEnabled(); }
            public boolean restedOn() { return config.restedEnabled(); }
            public boolean stimulantsOn() { return config.stimulantsEnabled(); }
            // An absent state becomes null, which the value code treats as "no data".
            public PlayerFatigueState state(UUID player) {
                return fatigue.state(player).orElse(null);
            }
            public boolean sleeping(UUID player) { return sleep.isSleeping(player); }
            public long restedMinutes(UUID player, long now) { return rested.remainingMinutes(player, now); }
            public String stageName(Player viewer, InsomniaStage stage) {
                Messages texts = config.messages();
                // Without loaded messages, the raw enum constant name is shown.
                return texts == null ? stage.name() : texts.stageName(viewer, stage);
            }
        });
    }

    static PlaceholderNamespace register(PlaceholderInterface placeholders, Plugin owner, Lang lang, Source source) {
        // Registering returns the namespace handle that every value below is added to.
        PlaceholderNamespace ns = placeholders.register(owner, NAMESPACE);
        add(ns, lang, PlaceholderValue.viewer("fatigue",
                player -> fatigueValue(source, player.getUniqueId(), s -> String.format(Locale.ROOT, "%.1f", s.fatigue()))));
        add(ns, lang, PlaceholderValue.viewer("fatigue_int",
                player -> fatigueValue(source, player.getUniqueId(), s -> Math.round(s.fatigue()))));
        add(ns, lang, PlaceholderValue.viewer("debt",
                player -> fatigueValue(source, player.getUniqueId(), s -> String.format(Locale.ROOT, "%.1f", s.sleepDebt()))));
        add(ns, lang, PlaceholderValue.viewer("stage",
                player -> fatigueValue(source, player.getUniqueId(), s -> s.insomniaStage().name())));
        // Unlike the others, stage_name is built with PlaceholderValue.player, and that Player is
        // passed to stageName.
        add(ns, lang, PlaceholderValue.player("stage_name",
                player -> fatigueValue(source, player.getUniqueId(), s -> source.stageName(player, s.insomniaStage()))));
        // sleeping and the rested values need no fatigue state, so they only check their own
        // feature switch.
        add(ns, lang, PlaceholderValue.viewer("sleeping",
                player -> !source.sleepOn() ? "" : source.sleeping(player.getUniqueId())));
        add(ns, lang, PlaceholderValue.viewer("rested_minutes",
                player -> !source.restedOn() ? "" : source.restedMinutes(player.getUniqueId(), System.currentTimeMillis())));
        // rested is true only while more than zero minutes remain.
        add(ns, lang, PlaceholderValue.viewer("rested",
                player -> !source.restedOn()
                        ? ""
                        : source.restedMinutes(player.getUniqueId(), System.currentTimeMillis()) > 0));
        add(ns, lang, PlaceholderValue.viewer("caffeine_seconds", player -> {
            if (!source.stimulantsOn()) {
                return "";
            }
            PlayerFatigueState state = source.state(player.getUniqueId());
            if (state == null) {
                return null;
            }
            // A null forecast is reported as 0 seconds, which is distinct from the null returned
            // for a missing state.
            StimulantForecast forecast = StimulantForecast.of(state, System.currentTimeMillis());
            return forecast == null ? 0L : forecast.seconds();
        }));
        add(ns, lang, PlaceholderValue.viewer("caffeine_doses", player -> {
            if (!source.stimulantsOn()) {
                return "";
            }
            PlayerFatigueState state = source.state(player.getUniqueId());
            return state == null ? null : state.stimulantUses();
        }));
        return ns;
    }

    /**
     * Returns early when the core has no rankings or when placeholders or counts are null. Each
     * ranking is on only when rankingsOn and its own feature switch are both true.
     */
    static void rankings(PlaceholderInterface placeholders, Plugin owner, boolean coreHasRankings,
            boolean rankingsOn, boolean sleepOn, boolean dreamOn, SleepCounts counts, Lang lang,
            Consumer<String> report) { // NOSONAR
        if (!coreHasRankings || placeholders == null || counts == null) {
            return;
        }
        try {
            // Without lang, the raw key is used as the display text.
            InsomniaRankings.apply(owner, placeholders, rankingsOn && sleepOn, rankingsOn && dreamOn, counts,
                    key -> lang == null ? key : lang.ref(key));
        } catch (RuntimeException | LinkageError refused) {
            if (report != null) {
                report.accept("Rankings not offered: " + refused);
            }
        }
    }

    /**
     * Shared gate for fatigue-based values: it returns "" when fatigue is off, null when there is
     * no state, and otherwise the mapped value.
     */
    private static Object fatigueValue(Source source, UUID player, Function<PlayerFatigueState, Object> value) {
        if (!source.fatigueOn()) {
            return "";
        }
        PlayerFatigueState state = source.state(player);
        return state == null ? null : value.apply(state);
    }

    private static void add(PlaceholderNamespace ns, Lang lang, PlaceholderValue value) {
        // Without lang, the value is added with no description.
        ns.add(lang == null ? value : value.description(lang.ref("placeholder." + value.key())));
    }

    interface Source {
        boolean fatigueOn();
        boolean sleepOn();
        boolean restedOn();
        boolean stimulantsOn();
        PlayerFatigueState state(UUID player);
        boolean sleeping(UUID player);
        long restedMinutes(UUID player, long now);
        String stageName(Player viewer, InsomniaStage stage);
    }
}
