package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.web.WebInterface;
import Brirotor.brirotor_core.web.WebModule;
import Brirotor.brirotor_core.web.WebOpenResult;
import Brirotor.brirotor_core.web.WebResponse;
import Brirotor.brirotor_core.web.WebRoute;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SleepService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Registers the browser interface ("insomnia" module): full snapshot on
 * open, pushes when the stage, the sleep state, the rested minutes or a 10th
 * of the meters changes. The {@link #history fatigue chart} is kept as sparse
 * samples in a ring buffer under its own key ({@code "history"}).
 */
public final class InsomniaWeb implements Listener {

    public static final String MODULE = "insomnia";

    /** Samples kept per player for the web chart — three hours at the minute rate. */
    static final int HISTORY = 180;

    /** The minimum interval between two chart samples. */
    static final long SAMPLE_MILLIS = 60_000L;

    private final Plugin plugin;
    private final Messages texts;
    private final WebInterface webServices;
    private final FatigueService fatigue;

    private final SleepService sleep;
    private final RestedBonusService rested;
    private final Supplier<List<Double>> thresholds;

    /**
     * Last pushed status signature per player. A push is skipped while the signature is unchanged.
     */
    private final Map<UUID, String> pushed = new ConcurrentHashMap<>();

    /** Fatigue/debt per player, thinned to the minute and capped at {@link #HISTORY}. */
    private final Map<UUID, Deque<Sample>> history = new ConcurrentHashMap<>();

    /** One chart sample: epoch millis plus the two meters. */
    record Sample(long at, double fatigue, double debt) {
    }

    public InsomniaWeb(Plugin plugin, WebInterface webServices, Messages texts, FatigueService fatigue,
                       SleepService sleep, RestedBonusService rested, Supplier<List<Double>> thresholds) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // Not null-checked, unlike the other dependencies. available() maps any RuntimeException
        // raised here to false.
        this.webServices = webServices;
        this.texts = Objects.requireNonNull(texts, "texts");
        this.fatigue = Objects.requireNonNull(fatigue, "fatigue");
        this.sleep = Objects.requireNonNull(sleep, "sleep");
        this.rested = Objects.requireNonNull(rested, "rested");
        this.thresholds = Objects.requireNonNull(thresholds, "thresholds");
    }

    public void register() {
        webServices.register(plugin, WebModule.builder(MODULE, texts.ref("web.module.title"))
                .description(texts.ref("web.module.description"))
                .permission("insomnia.use")
                .snapshot(ctx -> Map.of(
                        "status", ctx.sync(() -> status(ctx.playerId(), ctx.language())),
                        "history", history(ctx.playerId())))
                .route(WebRoute.get("/status",
                                r -> WebResponse.json(r.sync(() -> status(r.playerId(), r.language()))))
                        .rateLimit(120).build())
                .route(WebRoute.get("/history", r -> WebResponse.json(history(r.playerId())))
                        .rateLimit(60).build())
                .build());
    }

    /** Opens the module in the player's browser; on a miss {@code fallback} runs. */
    public WebOpenResult open(Player player, Runnable fallback) {
        return webServices.openOrLink(player, MODULE, "", fallback);
    }

    public boolean available() {
        try {
            // Any RuntimeException from the service counts as unavailable, so the menu simply
            // hides its web button.
            return webServices.available() && webServices.registered(MODULE);
        } catch (RuntimeException off) {
            return false;
        }
    }

    /** Samples, then pushes a status diff to every player whose signature changed since the last tick. */
    public void tick(long now) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players whose state is not loaded yet are skipped.
            PlayerFatigueState state = fatigue.state(player.getUniqueId()).orElse(null);
            if (state == null) {
                continue;
            }
            // Sampling happens before the signature check, so the chart keeps filling while
            // nothing is pushed. record() does the thinning.
            record(player.getUniqueId(), new Sample(now, state.fatigue(),
                    state.sleepDebt()));
            // Meters are scaled by ten and rounded, so a 0.1 change triggers a push. For example,
            // fatigue 42.37, debt 5.0, TIRED, 12 rested minutes and awake give
            // "424/50/TIRED/12/false".
            String signature = Math.round(state.fatigue() * 10) + "/" + Math.round(state.sleepDebt() * 10)
                    + "/" + state.insomniaStage() + "/"
                    + rested.remainingMinutes(player.getUniqueId(), now) + "/"
                    + sleep.isSleeping(player.getUniqueId());
            if (signature.equals(pushed.get(player.getUniqueId()))) {
                continue;
            }
            // The signature is stored before pushing, so a failed or rejected push is not retried
            // until the signature changes again.
            pushed.put(player.getUniqueId(), signature);
            try {
                // The chart is only pushed when the status push went through.
                if (webServices.push(player.getUniqueId(), MODULE, "status",
                        status(player.getUniqueId(), texts.lang().language(player)))) {
                    webServices.push(player.getUniqueId(), MODULE, "history", history(player.getUniqueId()));
                }
            } catch (RuntimeException ignored) {
                // A failed push must not break the tick.
            }
        }
    }

    /** Drops the diff baseline and the chart history on disconnect — the next open full snapshot carries everything. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        forget(event.getPlayer().getUniqueId());
    }

    public void forget(UUID player) {
        // With the baseline removed, the next tick pushes the status again if the player is
        // online.
        history.remove(player);
        pushed.remove(player);
    }

    /** Appends one chart sample, thinned to {@link #SAMPLE_MILLIS} and capped at {@link #HISTORY}. */
    void record(UUID player, Sample sample) {
        // ArrayDeque is not thread-safe, so every read and write of a deque holds its monitor, as
        // history() does.
        Deque<Sample> samples = history.computeIfAbsent(player, id -> new ArrayDeque<>());
        synchronized (samples) {
            Sample last = samples.peekLast();
            // Samples less than 60 s after the last kept one are dropped: with the last sample at
            // 0, one at 59_999 is skipped and one at 60_000 is kept. A clock that steps back also
            // drops samples until it passes the last kept one by a minute.
            if (last != null && sample.at() - last.at() < SAMPLE_MILLIS) {
                return;
            }
            samples.addLast(sample);
            // Once more than 180 samples are held, the oldest are removed first.
            while (samples.size() > HISTORY) {
                samples.removeFirst();
            }
        }
    }

    /**
     * The chart payload: {@code intervalSeconds} (the sample interval) and
     * {@code points} as {@code [epoch-millis, fatigue, debt]} arrays instead
     * of per-sample objects.
     */
    JsonObject history(UUID player) {
        JsonObject json = new JsonObject();
        JsonArray points = new JsonArray();
        // An unknown player yields an empty points array, and intervalSeconds is still sent.
        Deque<Sample> samples = history.get(player);
        if (samples != null) {
            synchronized (samples) {
                for (Sample s : samples) {
                    JsonArray point = new JsonArray();
                    point.add(s.at());
                    point.add(round(s.fatigue()));
                    point.add(round(s.debt()));
                    points.add(point);
                }
            }
        }
        // 60_000 ms / 1000 = 60.
        json.addProperty("intervalSeconds", SAMPLE_MILLIS / 1000);
        json.add("points", points);
        return json;
    }

    JsonObject status(UUID player, String language) {
        Lang lang = texts.lang();
        PlayerFatigueState state = fatigue.state(player).orElse(null);
        long now = System.currentTimeMillis();
        JsonObject json = new JsonObject();
        json.addProperty("online", Bukkit.getPlayer(player) != null);
        json.addProperty("loaded", state != null);
        JsonArray stages = new JsonArray();
        // Thresholds are sent even without loaded state, so the client gets the scale before the
        // meters.
        for (double threshold : thresholds.get()) {
            stages.add(threshold);
        }
        json.add("thresholds", stages);
        if (state == null) {
            return json;
        }
        InsomniaStage stage = state.insomniaStage();
        // Lowercased under Locale.ROOT, so SLEEP_DEPRIVATION becomes "sleep_deprivation", the same
        // key form Messages uses for stage names.
        String stageKey = stage.name().toLowerCase(Locale.ROOT);
        json.addProperty("stage", stageKey);
        json.addProperty("stageName", lang.plain(language, "stage_name." + stageKey));
        json.addProperty("fatigue", round(state.fatigue()));
        json.addProperty("debt", round(state.sleepDebt()));
        long restedMinutes = rested.remainingMinutes(player, now);
        json.addProperty("restedMinutes", restedMinutes);
        // Same round-up to whole minutes as the dialog, and 0 when no stimulant is active.
        long stimulant = state.stimulantUntilEpochMillis() > now
                ? Math.max(1, (state.stimulantUntilEpochMillis() - now + 59_999L) / 60_000L) : 0;
        json.addProperty("stimulantMinutes", stimulant);
        json.addProperty("sleeping", sleep.isSleeping(player));
        // TIRED reads the "rested" hint, as in Messages.hint, so both must change together.
        json.addProperty("hint", lang.plain(language, "hint." + (stage == InsomniaStage.TIRED ? "rested" : stageKey)));
        return json;
    }

    static double round(double value) {
        // Rounds to one decimal place: 42.37 becomes 423.7, then 424, then 42.4.
        return Math.round(value * 10) / 10.0;
    }
}
