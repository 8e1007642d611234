/*
 * Handles the /insomnia command and its tab completion. Players are sent to the menu, to their own
 * status or to a paged view of their recorded history, and permitted operators reach the admin
 * subcommands. Every path first checks permissions and the feature switches in config, then waits
 * for FatigueService.ready before reading a player's state, and answers "data_loading" until it is
 * ready. Status output combines the stored fatigue state with forecast lines built from stimulant,
 * microsleep, bed, campfire and pause information. The overview, campfire and preflight
 * collaborators are attached after construction through setters and are skipped while null.
 */
package at.brirotor.insomnia.command;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.CampfireRestService;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.HallucinationService;
import at.brirotor.insomnia.service.InsomniaMobService;
import at.brirotor.insomnia.service.MicrosleepService;
import at.brirotor.insomnia.service.PlayerInsightHistory;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SleepService;
import at.brirotor.insomnia.service.StimulantForecast;
import at.brirotor.insomnia.ui.FatigueOverview;
import at.brirotor.insomnia.ui.InsomniaMenu;
import at.brirotor.insomnia.ui.Messages;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatcher for {@code /insomnia}. Players see their own status and history; operators additionally
 * get the admin surface (get/set/force/reload).
 */
public final class InsomniaCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of message texts, feature switches, stage thresholds and the base fatigue rate used
     * throughout the command.
     */
    private final InsomniaConfig config;
    private final FatigueService fatigue;
    private final SleepService sleep;
    private final HallucinationService hallucinations;
    private final InsomniaMobService mobs;
    private final RestedBonusService rested;
    private final Runnable reload;
    /**
     * Set through importPreflight(...) rather than the constructor; while it stays null, the admin
     * preflight subcommand does nothing but still returns true.
     */
    private Consumer<CommandSender> importPreflight;
    private final InsomniaMenu menu;

    /**
     * Replaces any earlier action; the consumer receives whoever ran the admin preflight
     * subcommand.
     */
    public void importPreflight(Consumer<CommandSender> preflight) {
        importPreflight = preflight;
    }
    /**
     * Optional collaborators attached after construction; while they are null, admin overview
     * answers with the usage message and the campfire status line is left out.
     */
    private FatigueOverview overview;
    private CampfireRestService campfire;

    /**
     * Message key sent when the menu or the admin tools are switched off in config.
     */
    public static final String OFF = "feature_off";
    /**
     * Permission needed for every non-admin form of the command and for player subcommand
     * completion.
     */
    public static final String USE = "insomnia.use";
    /**
     * Checked only after the first argument "admin"; the admin branch skips the USE check, so this
     * permission alone reaches the admin subcommands.
     */
    public static final String ADMIN = "insomnia.admin";

    public InsomniaCommand(
            InsomniaConfig config,
            FatigueService fatigue,
            SleepService sleep,
            HallucinationService hallucinations,
            InsomniaMobService mobs,
            RestedBonusService rested,
            Runnable reload,
            InsomniaMenu menu) {
        this.config = config;
        this.fatigue = fatigue;
        this.sleep = sleep;
        this.hallucinations = hallucinations;
        this.mobs = mobs;
        this.rested = rested;
        this.reload = reload;
        this.menu = menu;
    }

    /**
     * Offered as first-argument completions to holders of USE; "status" is also what a console
     * gets with no arguments.
     */
    public static final List<String> PLAYER_SUBCOMMANDS =
            List.of("menu", "status", "history", "triggers");
    /**
     * Acts as the whitelist for the second argument after "admin": anything else gets the generic
     * admin usage message before any target lookup.
     */
    public static final List<String> ADMIN_SUBCOMMANDS = List.of(
            "get", "setfatigue", "setdebt", "sleep",
            "effect", "spawnmob", "reload", "overview", "preflight");

    /**
     * Attaches the admin overview screen; its pages also feed completion through overviewPages.
     */
    public void overview(FatigueOverview overview) {
        this.overview = overview;
    }

    public void campfire(CampfireRestService campfire) {
        this.campfire = campfire;
    }

    /** Runs the command without a Bukkit {@link Command} object. */
    public boolean execute(CommandSender sender, String label, String... args) {
        // Passes null as the Command, which onCommand never reads.
        return onCommand(sender, null, label, args);
    }

    /** Effect names known to the hallucination service. */
    List<String> effectNames() {
        // Returns an unmodifiable snapshot of the effect names, or an empty list when no
        // hallucination service was supplied.
        return hallucinations == null ? List.of() : List.copyOf(hallucinations.effects());
    }

    /**
     * Tier ids become strings with String.valueOf, the same way spawnmob completions are offered;
     * the list is empty when no mob service exists.
     */
    List<String> mobTiers() {
        return mobs == null ? List.of() : mobs.tierIds().stream()
                .map(String::valueOf).toList();
    }

    /**
     * Checks run in a fixed order: the USE permission and the menu switch for non-admin calls,
     * then the menu, history/triggers and status, and last the admin branch with its own
     * permission, tools switch and target lookup. Every handled form returns true, so Bukkit's
     * usage text appears only for an unrecognised first argument.
     */
    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args) {
        // Only the literal first word "admin", in any case, bypasses the USE permission and the
        // menu switch.
        boolean adminCommand = args.length > 0 && args[0].equalsIgnoreCase("admin");
        if (!adminCommand && !sender.hasPermission(USE)) {
            sender.sendMessage(config.message(sender, "no_permission"));
            return true;
        }
        // While the menu is disabled only the admin commands stay reachable.
        if (!adminCommand && !config.menuEnabled()) {
            sender.sendMessage(config.message(sender, OFF));
            return true;
        }
        // Players with no arguments or "menu" get the menu when one exists; consoles and a missing
        // menu fall through, so no arguments then lands in status.
        if (menu != null && sender instanceof Player self
                && (args.length == 0 || args[0].equalsIgnoreCase("menu"))) {
            menu.show(self);
            return true;
        }
        // A third argument disqualifies this branch, so "/insomnia history 1 x" reaches the admin
        // check and returns false.
        if (args.length >= 1 && args.length <= 2
                && (args[0].equalsIgnoreCase("history") || args[0].equalsIgnoreCase("triggers"))) {
            if (sender instanceof Player player) {
                if (!fatigue.ready(player.getUniqueId())) {
                    sender.sendMessage(config.message(sender, "data_loading"));
                    return true;
                }
                boolean triggers = args[0].equalsIgnoreCase("triggers");
                List<PlayerInsightHistory.Entry> entries = entries(player, triggers);
                // pages is at least 1 even with no entries, so page 1 of an empty history is valid
                // and ends in the empty message.
                int pages = pageCount(entries.size());
                // Non-numeric page text parses to null and is reported together with the page
                // count.
                Integer page = args.length == 2 ? integer(args, 1) : Integer.valueOf(1);
                if (page == null || page < 1 || page > pages) {
                    sender.sendMessage(text(sender, "history.invalid_page", "pages", pages));
                    return true;
                }
                sender.sendMessage(text(sender, triggers
                        ? "history.triggers_title" : "history.title"));
                sender.sendMessage(text(sender, "history.page",
                        "page", page, "pages", pages));
                int shown = 0;
                // Eight entries per page: page 3 skips 16 entries and shows entries 17 to 24.
                for (PlayerInsightHistory.Entry entry : entries.stream()
                        .skip((page - 1L) * 8L)
                        .limit(8L).toList()) {
                    String marker = entry.marker();
                    // Maps a marker to its message key; admin markers and anything unknown fall
                    // back to history.sample, but the branches below replace the event text for
                    // admin and hallucination markers.
                    String detail = marker.equals("sample") ? "history.sample"
                            : marker.equals("sleep_started") ? "history.sleep_started"
                            : marker.equals("sleep_completed") ? "history.sleep_completed"
                            : marker.equals("rest_started") ? "history.rest_started"
                            : marker.startsWith("stimulant:") ? "history.stimulant"
                            : marker.startsWith("hallucination:") ? "history.hallucination"
                            : "history.sample";
                    String event;
                    // Admin markers print the text after "admin:" verbatim, without a catalog
                    // lookup.
                    if (marker.startsWith("admin:")) {
                        event = marker.substring("admin:".length());
                    } else if (marker.startsWith("hallucination:")) {
                        // Hallucination markers are read by position after the prefix: effect,
                        // stage, a "fatigue=" value and a "debt=" value; missing parts become
                        // "unknown" or "?".
                        String[] parts = marker.split(":");
                        String stage = parts.length > 2 ? parts[2] : "unknown";
                        // The stage is upper-cased to match an InsomniaStage constant; on a match
                        // its localized name replaces the raw text.
                        try {
                            stage = stageName(sender, InsomniaStage
                                    .valueOf(stage.toUpperCase(Locale.ROOT)));
                        } catch (IllegalArgumentException ignored) {
                            // keep the raw identifier from an unrecognised marker
                        }
                        String triggerFatigue = parts.length > 3
                                ? parts[3].replace("fatigue=", "") : "?";
                        String triggerDebt = parts.length > 4
                                ? parts[4].replace("debt=", "") : "?";
                        String effect = parts.length > 1 ? parts[1] : "?";
                        // The effect is localized only when a catalog exists and the marker
                        // actually named one, so "?" is never looked up.
                        if (config.messages() != null && parts.length > 1) {
                            effect = config.messages().effectName(sender, effect);
                        }
                        event = text(sender, "history.hallucination",
                                "effect", effect,
                                "stage", stage,
                                "fatigue", triggerFatigue,
                                "debt", triggerDebt);
                    } else {
                        // Only stimulant markers fill the detail placeholder, with the text after
                        // "stimulant:"; all other markers pass an empty string.
                        String suffix = marker.startsWith("stimulant:")
                                ? marker.substring("stimulant:".length()) : "";
                        event = text(sender, detail, "detail", suffix);
                    }
                    // The timestamp is the entry's epoch milliseconds rendered as an ISO-8601 UTC
                    // instant.
                    sender.sendMessage(text(sender, "history.entry",
                            "at", Instant.ofEpochMilli(entry.atMillis()).toString(),
                            "fatigue", fmt(entry.fatigue()),
                            "debt", fmt(entry.debt()),
                            "event", event));
                    // Stops after eight lines, the same page size as the skip and limit above.
                    if (++shown >= 8) {
                        break;
                    }
                }
                if (shown == 0) {
                    sender.sendMessage(text(sender, triggers
                            ? "history.no_triggers" : "history.empty"));
                }
                // Sent after every history page, including empty ones.
                sender.sendMessage(text(sender, "history.memory_only"));
                return true;
            }
            sender.sendMessage(config.message(sender, "player_only"));
            return true;
        }
        // With no arguments this is reached only by consoles or when no menu is configured.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            if (sender instanceof Player player) {
                status(sender, player);
                return true;
            }
            sender.sendMessage(config.message(sender, "player_only"));
            return true;
        }
        // Returning false lets Bukkit answer with the command's registered usage.
        if (!args[0].equalsIgnoreCase("admin")) {
            return false;
        }
        if (!sender.hasPermission(ADMIN)) {
            sender.sendMessage(config.message(sender, "no_permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(config.message(sender, "admin_usage"));
            return true;
        }
        // Lower-cased so the whitelist and the switch below match however the operator typed the
        // subcommand.
        String sub = args[1].toLowerCase(Locale.ROOT);
        if (!ADMIN_SUBCOMMANDS.contains(sub)) {
            sender.sendMessage(config.message(sender, "admin_usage"));
            return true;
        }
        // Reload is exempt from the tools switch, so an edited config can still be loaded while
        // the other admin tools are off.
        if (!sub.equals("reload") && !config.adminToolsEnabled()) {
            sender.sendMessage(config.message(sender, OFF));
            return true;
        }
        if (sub.equals("preflight")) {
            if (importPreflight != null) {
                importPreflight.accept(sender);
            }
            return true;
        }
        if (sub.equals("overview")) {
            // With only "overview" the default view opens; otherwise the third argument is a page
            // number and an optional fourth is passed on, empty when absent.
            if (overview != null && args.length == 2) {
                overview.open(sender);
            } else if (overview != null) {
                // Only non-numeric pages and pages below 1 are rejected here.
                Integer page = args.length > 2 ? integer(args, 2) : Integer.valueOf(1);
                if (page == null || page < 1) {
                    sender.sendMessage(adminUsage("overview"));
                    return true;
                }
                overview.open(sender, page, args.length > 3 ? args[3] : "");
            } else {
                sender.sendMessage(config.message(sender, "admin_usage"));
            }
            return true;
        }
        if (sub.equals("reload")) {
            // A reload that fails with IllegalArgumentException reports that exception's message
            // as the config errors; any other exception propagates out of the command.
            try {
                reload.run();
                sender.sendMessage(config.message(sender, "reloaded"));
            } catch (IllegalArgumentException invalid) {
                sender.sendMessage(config.message(sender, "config_invalid",
                        "errors", invalid.getMessage()));
            }
            return true;
        }
        // Every remaining subcommand needs a player name in args[2]. setfatigue, setdebt and
        // spawnmob also need a value in args[3], while effect without one is answered with the
        // list of known effects.
        if (args.length < 3 || (args.length < 4 && needsValue(sub))) {
            sender.sendMessage(adminUsage(sub));
            return true;
        }
        // Bukkit.getPlayerExact matches only an online player by exact name, so offline players
        // are reported as not found.
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            sender.sendMessage(config.message(sender, "player_not_found"));
            return true;
        }
        if (!fatigue.ready(target.getUniqueId())) {
            sender.sendMessage(config.message(sender, "data_loading"));
            return true;
        }
        fatigue.require(target.getUniqueId());

        switch (sub) {
            case "get" -> status(sender, target);
            case "setfatigue" -> {
                // The current shown fatigue is the base for +n/-n deltas, so "+10" at 45.0 gives
                // 55.0 before the raw conversion.
                Double value = number(args, 3, fatigue.fatigue(target.getUniqueId()));
                if (value == null) {
                    sender.sendMessage(config.message(sender, "invalid_number"));
                } else {
                    double before = fatigue.fatigue(target.getUniqueId());
                    double debtBefore = fatigue.sleepDebt(target.getUniqueId());
                    // The value is given as shown fatigue; convert it back to raw fatigue
                    fatigue.setFatigue(
                            target.getUniqueId(),
                            rawForShown(fatigue.require(target.getUniqueId()), value));
                    // The before-values are read ahead of the change so the audit can compare the
                    // old state with the new one.
                    fatigue.audit(sender, target, before, debtBefore);
                    // Fatigue is re-read after setting it, so the confirmation shows the value the
                    // service actually holds.
                    sender.sendMessage(text(sender, "admin.set_fatigue",
                            "player", target.getName(),
                            "value", fmt(fatigue.fatigue(target.getUniqueId()))));
                }
            }
            case "setdebt" -> {
                // Debt is set directly with no shown/raw conversion; the same 0 to 100 cap from
                // number applies.
                Double value = number(args, 3, fatigue.sleepDebt(target.getUniqueId()));
                if (value == null) {
                    sender.sendMessage(config.message(sender, "invalid_number"));
                } else {
                    double before = fatigue.fatigue(target.getUniqueId());
                    double debtBefore = fatigue.sleepDebt(target.getUniqueId());
                    fatigue.setDebt(target.getUniqueId(), value);
                    fatigue.audit(sender, target, before, debtBefore);
                    sender.sendMessage(text(sender, "admin.set_debt",
                            "player", target.getName(),
                            "value", fmt(fatigue.sleepDebt(target.getUniqueId()))));
                }
            }
            case "sleep" -> {
                double before = fatigue.fatigue(target.getUniqueId());
                double debtBefore = fatigue.sleepDebt(target.getUniqueId());
                // The current wall-clock time is passed so the forced rest is stamped at the
                // moment of the command.
                sleep.forceRest(target, System.currentTimeMillis());
                fatigue.audit(sender, target, before, debtBefore);
                sender.sendMessage(text(sender, "admin.rested", "player", target.getName()));
            }
            case "effect" -> {
                // Without an effect name the result is treated as UNKNOWN, which lists the
                // available effects.
                HallucinationService.Forced forced = args.length < 4
                        ? HallucinationService.Forced.UNKNOWN
                        : hallucinations.force(target, args[3]);
                // The switch expression must cover every Forced constant, so a new constant will
                // not compile until it is handled here.
                sender.sendMessage(switch (forced) {
                    case DONE -> text(sender, "admin.effect_done");
                    case REFUSED -> text(sender, "admin.effect_refused");
                    case UNKNOWN -> text(sender, "admin.effect_unknown",
                            "effects", String.join(", ", hallucinations.effects()));
                });
            }
            case "spawnmob" -> {
                // Any parsed integer is passed on; the boolean from mobs.spawn selects the spawned
                // or refused message.
                Integer tier = integer(args, 3);
                if (tier == null) {
                    sender.sendMessage(config.message(sender, "invalid_number"));
                } else {
                    sender.sendMessage(text(sender, mobs.spawn(
                            target, tier, System.currentTimeMillis())
                            ? "admin.mob_spawned" : "admin.mob_refused"));
                }
            }
            default -> sender.sendMessage(config.message(sender, "admin_usage"));
        }
        return true;
    }

    /**
     * Reverses the order recentHistory returns and then filters, so trigger pages keep only
     * hallucination markers in that reversed order; the list is rebuilt on every call.
     */
    private List<PlayerInsightHistory.Entry> entries(Player player, boolean triggers) {
        return fatigue.recentHistory(player.getUniqueId()).reversed().stream()
                .filter(entry -> !triggers || entry.marker().startsWith("hallucination:"))
                .toList();
    }

    private static int pageCount(int count) {
        // Ceiling division by the page size of eight, with a floor of one: 0 entries give 1 page,
        // 8 give 1 and 17 give 3.
        return Math.max(1, (count + 8 - 1) / 8);
    }

    /**
     * Used for completion; empty while no overview is attached.
     */
    List<String> overviewPages() {
        return overview == null ? List.of() : overview.pages();
    }

    /**
     * Page numbers "1" to "n" for completion, or an empty list while the player's data isn't
     * ready, matching the command's data_loading answer.
     */
    List<String> pages(Player player, boolean triggers) {
        if (player == null || !fatigue.ready(player.getUniqueId())) {
            return List.of();
        }
        return IntStream.rangeClosed(1, pageCount(entries(player, triggers).size()))
                .mapToObj(Integer::toString).toList();
    }

    /**
     * Shared by /insomnia status and admin get.
     */
    private void status(CommandSender sender, Player target) {
        if (!fatigue.ready(target.getUniqueId())) {
            sender.sendMessage(config.message(sender, "data_loading"));
            return;
        }
        PlayerFatigueState state = fatigue.require(target.getUniqueId());
        String message = config.message(sender, "status",
                "fatigue", fmt(state.fatigue()),
                "debt", fmt(state.sleepDebt()),
                "stage", stageName(sender, state.insomniaStage()),
                "rested", restedLeft(sender, target));
        // When someone else's status is shown, the target's name prefixes the line.
        sender.sendMessage((sender.equals(target) ? "" : target.getName() + ": ") + message);
        for (String line : contextLines(sender, target)) {
            sender.sendMessage(line);
        }
    }

    /**
     * Player-facing context lines appended to {@code /insomnia status}: stimulant forecast,
     * microsleep grace, nearby bed comfort, campfire rest, pause reason or time to the next stage.
     */
    public List<String> contextLines(CommandSender sender, Player target) {
        PlayerFatigueState state = fatigue.require(target.getUniqueId());
        List<String> lines = new ArrayList<>();
        // A null forecast means no stimulant line is added.
        StimulantForecast stimulant = StimulantForecast.of(state, System.currentTimeMillis());
        if (stimulant != null) {
            // The remaining seconds are split for display, so 125 seconds become 2 minutes and 5
            // seconds.
            lines.add(text(sender, "status_stimulant",
                    "minutes", (stimulant.seconds() / 60L),
                    "seconds", (stimulant.seconds() % 60L),
                    "uses", stimulant.uses(),
                    "fatigue", fmt(stimulant.fatigueAfterCrash())));
        }
        // Milliseconds are rounded up to whole seconds: 1500 ms shows 2 and 1 ms shows 1, so a
        // running grace period never reads 0.
        long grace = MicrosleepService.recoveryRemaining(target, System.currentTimeMillis());
        if (grace > 0L) {
            lines.add(config.message(sender, "microsleep_grace",
                    "seconds", (grace + 999L) / 1000L));
        }
        // Bed comfort is reported only when a bed is near, cozy comfort is enabled and the
        // REST_BONUS flag doesn't deny the target.
        if (target.isOnline() && sleep != null) {
            Location bed = nearbyBed(target);
            if (bed != null && config.cozyEnabled()
                    && !config.denied(InsomniaFlags.Key.REST_BONUS, target)) {
                lines.add(sleep.cozyLine(sender, "status_cozy", sleep.comfortAt(bed)));
            }
        }
        // A live pause tells the player why the meter has stopped
        if (target.isOnline()) {
            String reason = fatigue.pausedReason(target);
            // The campfire line does not depend on the pause reason and can appear alongside it.
            if (campfire != null && campfire.resting(target.getUniqueId())) {
                lines.add(text(sender, "rest.status"));
            }
            // Only local_afk carries a placeholder, the configured threshold in seconds; any other
            // reason becomes a key of the form fatigue.paused_<reason>.
            if ("local_afk".equals(reason)) {
                lines.add(text(sender, "fatigue.paused_local_afk",
                        "seconds", config.localAfkThresholdSeconds()));
            } else if (reason != null) {
                lines.add(text(sender, "fatigue.paused_" + reason));
            } else if (config.fatigueEnabled() && !target.isSleeping()) {
                nextStage(sender, state.fatigue(), lines);
            }
        }
        return lines;
    }

    private void nextStage(CommandSender sender, double fatigueValue, List<String> lines) {
        List<Double> thresholds = config.stageThresholds();
        // Only the configured base rate is used, so the forecast assumes growth continues at
        // exactly that rate.
        long minutes = minutesToNextStage(
                fatigueValue, thresholds, config.baseFatiguePerMinute());
        if (minutes < 0L) {
            return; // max stage, or no growth is possible at the moment
        }
        // The next stage is the constant declared right after the current one.
        InsomniaStage next = InsomniaStage.values()[
                InsomniaStage.fromFatigue(fatigueValue, thresholds).ordinal() + 1];
        // Under an hour the minutes show as at least 1; longer waits are split, so 135 minutes
        // become 2 hours and 15 minutes.
        lines.add(minutes < 60L
                ? text(sender, "status_next.minutes",
                        "stage", stageName(sender, next),
                        "minutes", Math.max(1, minutes))
                : text(sender, "status_next.hours",
                        "stage", stageName(sender, next),
                        "hours", minutes / 60L, "minutes", minutes % 60L));
    }

    /**
     * Minutes of linear fatigue growth from {@code fatigue} to the lowest threshold above it;
     * {@code -1} when growth is impossible or no threshold remains.
     */
    static long minutesToNextStage(
            double fatigue, List<Double> thresholds, double perMinute) {
        // Zero or negative growth means no threshold would ever be reached.
        if (perMinute <= 0.0 || thresholds == null) {
            return -1L;
        }
        // The first threshold above the fatigue in list order wins, which is the lowest one only
        // when the list ascends. With fatigue 30, thresholds 25, 50 and 75, and 0.5 per minute,
        // the result is ceil(20 / 0.5) = 40.
        for (double threshold : thresholds) {
            if (fatigue < threshold) {
                // Rounded up, so any fraction counts as a full minute: a gap of 0.2 at 0.5 per
                // minute gives 1.
                return (long) Math.ceil((threshold - fatigue) / perMinute);
            }
        }
        return -1L;
    }

    /** Returns the player's location if a bed block lies within {@code ±2}×{@code ±1}×{@code ±2}
     * of the player (or the player is sleeping), otherwise {@code null}. */
    static Location nearbyBed(Player player) {
        // A sleeping player counts as near a bed without scanning.
        if (player.isSleeping()) {
            return player.getLocation();
        }
        Location at = player.getLocation();
        // Scans 5 × 3 × 5 = 75 block positions around the player and returns on the first bed
        // found.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Location candidate = at.clone().add(dx, dy, dz);
                    // The chunk check comes before getBlock, so only blocks in loaded chunks are
                    // read; the chunk coordinate is the block coordinate shifted right by four.
                    if (candidate.getWorld() != null
                            && candidate.getWorld().isChunkLoaded(
                            candidate.getBlockX() >> 4, candidate.getBlockZ() >> 4)
                            && Tag.BEDS.isTagged(candidate.getBlock().getType())) {
                        // Returns the player's own location rather than the bed's, so comfort is
                        // measured where the player stands.
                        return at;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Placeholders are passed as alternating name and value pairs; without a catalog the bare key
     * is shown.
     */
    private String text(CommandSender viewer, String key, Object... placeholders) {
        Messages texts = config.messages();
        return texts == null ? key : texts.text(viewer, key, placeholders);
    }

    /** Stage names come from the same catalog as the other status texts. */
    private String stageName(CommandSender viewer, InsomniaStage stage) {
        Messages texts = config.messages();
        // Falls back to the enum constant name when no catalog is loaded.
        return texts == null ? stage.name() : texts.stageName(viewer, stage);
    }

    private String restedLeft(CommandSender viewer, Player target) {
        // The clock is read at call time, so the remaining rested minutes reflect the moment of
        // the request.
        long minutes = rested.remainingMinutes(target.getUniqueId(), System.currentTimeMillis());
        Messages texts = config.messages();
        return texts == null ? Long.toString(minutes) : texts.restedLeft(viewer, minutes);
    }

    /**
     * These are the admin subcommands that require a fourth argument; effect is left out because
     * it lists the known effects when the name is missing.
     */
    private static boolean needsValue(String sub) {
        return sub.equals("setfatigue")
                || sub.equals("setdebt")
                || sub.equals("spawnmob");
    }

    /** Subcommand-specific usage line for malformed admin invocations. */
    static String adminUsage(String sub) {
        // Returned as fixed English text rather than through the message catalog.
        return switch (sub) {
            case "setfatigue", "setdebt" -> "/insomnia admin " + sub + " <player> "
                    + "<0-100|+n|-n>";
            case "effect" -> "/insomnia admin effect <player> <effect>";
            case "spawnmob" -> "/insomnia admin spawnmob <player> <tier>";
            case "reload" -> "/insomnia admin reload";
            case "overview" -> "/insomnia admin overview [page] [name]";
            default -> "/insomnia admin " + sub + " <player>";
        };
    }

    /** Parses an absolute value or a {@code +n}/{@code -n} delta, capped to 0–100.
     * Non-finite input ({@code NaN}, {@code Infinity}) is rejected. */
    static Double number(String[] args, int index, double current) {
        if (args.length <= index) {
            return null;
        }
        String raw = args[index].trim();
        // A leading sign marks a delta: "+10" at 95 parses to 10, adds up to 105 and is capped to
        // 100, while "-10" at 5 gives 0.
        boolean relative = raw.startsWith("+") || raw.startsWith("-");
        try {
            // parseDouble also accepts inputs such as "NaN" and "Infinity", which the finite check
            // then turns away.
            double value = Double.parseDouble(raw);
            if (!Double.isFinite(value)) {
                return null;
            }
            if (relative) {
                value += current;
            }
            // Absolute values are capped too, so "150" sets 100.
            return Math.max(0.0, Math.min(100.0, value));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Maps a displayed fatigue value back to the raw value, keeping the current offset
     * between raw and displayed fatigue.
     */
    static double rawForShown(PlayerFatigueState state, double shown) {
        // Keeps the offset between raw and shown fatigue: with raw 40 and shown 35, asking for 60
        // gives 60 + (40 - 35) = 65.
        return shown + (state.rawFatigue() - state.fatigue());
    }

    /**
     * Parses the argument untrimmed; a null result stands for both a missing and a non-numeric
     * argument.
     */
    private static Integer integer(String[] args, int index) {
        if (args.length <= index) {
            return null;
        }
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String fmt(double value) {
        // The root locale keeps a dot as the decimal separator, so 12.345 becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Suggestions depend on the argument's position: the first word, history page numbers, then
     * the admin subcommand, online player names and per-subcommand values. The word being typed
     * filters them by prefix, ignoring case.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args) {
        List<String> values = new ArrayList<>();
        boolean admin = sender.hasPermission(ADMIN);
        if (args.length == 0) {
            return values;
        }
        if (args.length == 1) {
            if (sender.hasPermission(USE)) {
                values.addAll(PLAYER_SUBCOMMANDS);
            }
            if (admin) {
                values.add("admin");
            }
        } else if (args.length == 2 && sender instanceof Player player
                && sender.hasPermission(USE)
                && (args[0].equalsIgnoreCase("history")
                || args[0].equalsIgnoreCase("triggers"))) {
            values.addAll(pages(player, args[0].equalsIgnoreCase("triggers")));
        } else if (!args[0].equalsIgnoreCase("admin") || !admin) {
            return List.of();
        } else if (args.length == 2) {
            values.addAll(ADMIN_SUBCOMMANDS);
        } else if (args.length == 3
                && !args[1].equalsIgnoreCase("reload")
                && !args[1].equalsIgnoreCase("overview")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                values.add(player.getName());
            }
        } else if (args.length == 4 && args[1].equalsIgnoreCase("effect")) {
            values.addAll(hallucinations.effects());
        } else if (args.length == 4 && args[1].equalsIgnoreCase("spawnmob")) {
            values.addAll(mobs.tierIds().stream().map(String::valueOf).toList());
        } else if (args.length == 4
                && (args[1].equalsIgnoreCase("setfatigue")
                || args[1].equalsIgnoreCase("setdebt"))) {
            // Sample absolute and relative values in the forms number() accepts.
            values.addAll(List.of("0", "25", "50", "75", "100", "+10", "-10"));
        }
        // args can't be empty here because that case returned earlier, so the prefix is always the
        // last word typed.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }
}
