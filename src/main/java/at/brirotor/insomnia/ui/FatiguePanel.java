/*
 * Builds the per-player fatigue page that the core panel system renders on demand: register stores
 * a spec whose render callback is this::render, and open asks the plugin's panel registry to show
 * that spec by NAME. Each render reads the player's fatigue state, remaining rested minutes and
 * sleeping flag, condenses them into a View, and lays out status, history and trigger tabs,
 * optional dream and home tabs and a footer. Optional hub sections come from the InsomniaMenu set
 * through menu(...), which may stay null. The access check reads the enabled field when it runs,
 * so enabledWhen also takes effect after register.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.menu.MenuCategory;
import Brirotor.brirotor_core.panel.Panel;
import Brirotor.brirotor_core.panel.PanelContext;
import Brirotor.brirotor_core.panel.PanelSpec;
import Brirotor.brirotor_core.panel.Panels;
import Brirotor.brirotor_core.panel.Result;
import Brirotor.brirotor_core.panel.Ui;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.PlayerInsightHistory;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SleepService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Fatigue status as a core {@link Panel}: a tabbed page with the current
 * status (stage, fatigue/debt bars, rest, hint), the recent history and the
 * hallucination triggers. Opened via {@link #open(Player)}; registered under
 * {@link #NAME}, optionally also for web access.
 */
public final class FatiguePanel {

    /**
     * Key used both to register the spec and to open it, so register and open must agree on this
     * value.
     */
    public static final String NAME = "fatigue";

    private final Plugin plugin;
    private final API api;
    private final Messages texts;
    private final FatigueService fatigue;
    private final SleepService sleep;
    private final RestedBonusService rested;
    private final Panels panels;
    /**
     * Stays null until menu(...) is called; every use in render checks for null, so the page still
     * renders without the hub.
     */
    private InsomniaMenu menu;

    /** Hub wiring for optional sections inside this status panel. */
    void menu(InsomniaMenu menu) {
        this.menu = menu;
    }

    /**
     * Everything the status panel shows, resolved for one player. {@code of}
     * turns the state + rested-bonus + sleep query into display-ready
     * numbers ({@code stimulantMinutes} from the absolute epoch end, rounded up).
     */
    public record View(InsomniaStage stage, double fatigue, double debt,
                       long restedMinutes, long stimulantMinutes, boolean sleeping) {
        public static View of(PlayerFatigueState state, long restedMinutes, boolean sleeping, long now) {
            // Rounds the remaining time up to whole minutes by adding 59_999 ms before integer
            // division: 90_001 ms left gives 150_000 / 60_000 = 2, and 1 ms left gives 1. An end
            // at or before now gives 0, which hides the stimulant line.
            long stimulant = state.stimulantUntilEpochMillis() > now
                    ? Math.max(1, (state.stimulantUntilEpochMillis() - now + 59_999L) / 60_000L) : 0;
            return new View(state.insomniaStage(), state.fatigue(), state.sleepDebt(),
                    restedMinutes, stimulant, sleeping);
        }
    }

    public FatiguePanel(Plugin plugin, API api, Messages texts, FatigueService fatigue,
                        SleepService sleep, RestedBonusService rested) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.api = Objects.requireNonNull(api, "api");
        this.texts = Objects.requireNonNull(texts, "texts");
        this.fatigue = Objects.requireNonNull(fatigue, "fatigue");
        this.sleep = Objects.requireNonNull(sleep, "sleep");
        this.rested = Objects.requireNonNull(rested, "rested");
        // Registry scoped to this plugin; both register and open go through this one instance.
        this.panels = api.gui().panels().of(plugin);
    }

    /** Registers the spec without web access. */
    public void register(Consumer<Player> fallback) {
        register(fallback, false);
    }

    /**
     * Registers the `fatigue` spec with {@code insomnia.use} access (while
     * enabled) and, optionally, web access under the `insomnia` scope.
     *
     * @param fallback     fallback opener handed to the panel spec
     * @param registerWeb  also register for web access
     */
    public void register(Consumer<Player> fallback, boolean registerWeb) {
        PanelSpec.Builder spec = PanelSpec.builder(this.texts.ref("menu.title"));
        if (registerWeb) {
            spec.web("insomnia", "");
        }
        // Access is checked per viewer and needs both the current enabled supplier and the
        // insomnia.use permission; render is bound as a method reference, so the page is built
        // from the state at render time.
        panels.register(NAME, spec
                .access(p -> enabled.getAsBoolean() && p.hasPermission("insomnia.use"))
                .menu(MenuCategory.CHARACTER, Material.RED_BED,
                        texts.ref("menu.description"))
                .dialogFallback(true)
                .fallback(fallback)
                .render(this::render)
                .build());
    }

    /** Open the fatigue panel for the viewer. */
    public void open(Player fromPlayer) {
        panels.open(fromPlayer, NAME);
    }

    /**
     * Defaults to always enabled; replaced through enabledWhen and read lazily inside the access
     * lambda.
     */
    private BooleanSupplier enabled = () -> true;

    public void enabledWhen(BooleanSupplier enabled) {
        this.enabled = Objects.requireNonNull(enabled, "enabled");
    }

    Panel render(PanelContext ctx) {
        Player p = ctx.player();
        PlayerFatigueState state = fatigue.state(p.getUniqueId()).orElse(null);
        Panel page = Panel.page(ctx.text("dialog.title"))
                .size(Panel.Size.SMALL)
                .icon(Ui.item(Material.RED_BED));
        if (state == null) { // state not loaded yet
            // Returns the SMALL page with only a muted loading line; tabs, footer and the LARGE
            // size are never added in this case.
            return page.children(Ui.text(ctx.text("panel.loading")).style(Ui.TextStyle.MUTED));
        }
        // One timestamp feeds the rested lookup, the stimulant rounding and the history ages, so
        // all of them describe the same instant.
        long now = System.currentTimeMillis();
        View view = View.of(state, rested.remainingMinutes(p.getUniqueId(), now),
                sleep.isSleeping(p.getUniqueId()), now);

        // The status column starts with the elements from elements(...); hub context lines are
        // appended to this same box below, so they come after the hint.
        Ui.Box status = Ui.col().gap(6).children(elements(view, ctx,
                texts.stageName(p, view.stage()), texts.hint(p, view.stage()),
                texts.restedLeft(p, view.restedMinutes())).toArray(Ui.Element[]::new));

        List<PlayerInsightHistory.Entry> recent = fatigue.recentHistory(p.getUniqueId());
        if (menu != null) {
            PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
            // Hub lines are components; the plain-text serializer flattens them, dropping styling
            // such as colors.
            menu.contextLines(p).forEach(line -> status.child(
                    Ui.text(plain.serialize(line))));
        }
        // The same recent list is passed twice: once as the full history and once filtered down to
        // hallucination markers for the triggers tab.
        Ui.Tabs tabs = tabs(ctx, status,
                historyLines(texts, p, recent, false, now), historyLines(texts, p, recent, true, now));
        // The dream tab needs a wired hub, a non-null dreams section, and that section reporting
        // itself available for this player.
        if (menu != null && menu.dreams() != null && menu.dreams().available(p)) {
            tabs.tab("dream", ctx.text("qol.realm"), menu.dreams().panel(ctx));
        }
        tabs.tab("home", ctx.text("qol.home"), Ui.button("home").label(ctx.text("qol.home"))
                .onClick(a -> { api.gui().openDirectory(p, 0); return Result.ok(); }));
        // The page grows from SMALL to LARGE only once it holds tabs.
        page.size(Panel.Size.LARGE).children(tabs);
        // The settings button appears only for insomnia.admin holders, because null is passed as
        // the key otherwise; the array is copied into a mutable list so the overview button can be
        // appended.
        List<Ui.Button> buttons = new ArrayList<>(List.of(footer(ctx,
                p.hasPermission("insomnia.admin") ? InsomniaMenu.settingsKey(plugin) : null)));
        if (menu != null && menu.hasOverview(p)) {
            buttons.add(Ui.button("overview").label(ctx.text("overview.button"))
                    .onClick(a -> { menu.openOverview(p); return Result.ok(); }));
        }
        return page.footer(buttons.toArray(Ui.Button[]::new));
    }

    static Ui.Button[] footer(PanelContext ctx, String settingsKey) {
        List<Ui.Button> footer = new ArrayList<>();
        // Refresh asks the panel action to refresh and always reports success.
        footer.add(Ui.button("refresh").label(ctx.text("dialog.refresh")).onClick(a -> { a.refresh(); return Result.ok(); }));
        if (settingsKey != null) {
            footer.add(Ui.button("settings").label(ctx.text("panel.settings"))
                    .ghost().openSettings(settingsKey));
        }
        return footer.toArray(Ui.Button[]::new);
    }

    static Ui.Tabs tabs(PanelContext ctx, Ui.Element<?> status, List<String> history,
            List<String> triggers) {
        return Ui.tabs("views")
                .tab("status", ctx.text("panel.tab-status"), status)
                .tab("history", ctx.text("panel.tab-history"),
                        list(ctx, "history-list", history, "history.empty"))
                .tab("triggers", ctx.text("panel.tab-triggers"),
                        list(ctx, "triggers-list", triggers, "history.no_triggers"));
    }

    /**
     * An empty list shows the muted empty message under the id plus "-empty"; in every case a
     * muted memory-only note is appended last.
     */
    private static Ui.Box list(PanelContext ctx, String id, List<String> lines, String emptyKey) {
        Ui.Box box = Ui.col().gap(2).id(id);
        if (lines.isEmpty()) {
            box.child(Ui.text(ctx.text(emptyKey)).id(id + "-empty").style(Ui.TextStyle.MUTED));
        }
        for (String line : lines) {
            box.child(Ui.text(line));
        }
        return box.child(Ui.text(ctx.text("history.memory_only")).style(Ui.TextStyle.MUTED));
    }

    public static List<String> historyLines(Messages texts, Player viewer,
            List<PlayerInsightHistory.Entry> recent, boolean triggers, long now) {
        List<String> out = new ArrayList<>();
        // Iterates recent from its last element to its first, so the output order is the reverse
        // of the stored order.
        for (PlayerInsightHistory.Entry entry : recent.reversed()) {
            String marker = entry.marker();
            // In trigger mode only markers with the hallucination prefix survive; the full-history
            // mode keeps every entry.
            if (triggers && !marker.startsWith("hallucination:")) {
                continue;
            }
            // Age is truncated to whole minutes, e.g. an entry 150_000 ms old shows 2; timestamps
            // later than now clamp to 0.
            out.add(texts.plain(viewer, "panel.history-entry",
                    "minutes", Math.max(0, (now - entry.atMillis()) / 60_000L),
                    "fatigue", fmt(entry.fatigue()), "debt", fmt(entry.debt()),
                    "event", event(texts, viewer, marker)));
        }
        return out;
    }

    static String event(Messages texts, Player viewer, String marker) {
        if (marker.startsWith("admin:")) {
            // Strips the six-character admin prefix and shows the rest verbatim, without
            // localisation.
            return marker.substring(6);
        }
        if (marker.startsWith("hallucination:")) {
            // Example: "hallucination:x:tired:fatigue=72.5:debt=30.0" splits into five parts,
            // giving effect x, stage tired, fatigue 72.5 and debt 30.0; each missing part falls
            // back to "?" or "unknown".
            String[] parts = marker.split(":"); // hallucination:<effect>:<stage>:fatigue=..:debt=..
            String stage = parts.length > 2 ? parts[2] : "unknown";
            try {
                // valueOf throws for text that names no stage, so the raw stage text is shown
                // unchanged.
                stage = texts.stageName(viewer, InsomniaStage.valueOf(stage.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) { }
            return texts.plain(viewer, "history.hallucination",
                    "effect", parts.length > 1 ? texts.effectName(viewer, parts[1]) : "?", "stage", stage,
                    "fatigue", parts.length > 3 ? parts[3].replace("fatigue=", "") : "?",
                    "debt", parts.length > 4 ? parts[4].replace("debt=", "") : "?");
        }
        // Exact matches pick the sleep and rest keys; any other unrecognised marker falls back to
        // history.sample with an empty detail, while stimulant markers pass the text after their
        // prefix as the detail.
        String key = marker.equals("sleep_started") ? "history.sleep_started"
                : marker.equals("sleep_completed") ? "history.sleep_completed"
                : marker.equals("rest_started") ? "history.rest_started"
                : marker.startsWith("stimulant:") ? "history.stimulant" : "history.sample";
        return texts.plain(viewer, key, "detail",
                marker.startsWith("stimulant:") ? marker.substring("stimulant:".length()) : "");
    }

    /**
     * Pure rendering of the status view — a side-effect-free list of
     * id-tagged core elements, factored out of {@link #render}.
     */
    static List<Ui.Element<?>> elements(View view, PanelContext ctx,
                                        String stageName, String hint, String restedLeft) {
        List<Ui.Element<?>> out = new ArrayList<>();
        // Key-value block with stage name and rested time, both resolved by the caller for the
        // viewer.
        out.add(Ui.kv().id("state")
                .row(ctx.text("panel.state"), stageName)
                .row(ctx.text("panel.rested"), restedLeft));
        // The fatigue bar's color follows the computed stage.
        out.add(Ui.progress(view.fatigue(), 100).id("fatigue")
                .color(FatigueHud.color(view.stage())).segments(5)
                .label(ctx.text("panel.fatigue", "value", fmt(view.fatigue()))));
        // The debt bar has a fixed color and no segments, unlike the stage-colored fatigue bar.
        out.add(Ui.progress(view.debt(), 100).id("debt").color("#FF7E57C2")
                .label(ctx.text("panel.debt", "value", fmt(view.debt()))));
        // Shown only while a stimulant is active, i.e. View rounded at least one minute.
        if (view.stimulantMinutes() > 0) {
            out.add(Ui.text(ctx.text("panel.stimulant", "minutes", view.stimulantMinutes()))
                    .id("stimulant").style(Ui.TextStyle.WARN));
        }
        if (view.sleeping()) {
            out.add(Ui.text(ctx.text("panel.sleeping")).id("sleeping").style(Ui.TextStyle.OK));
        }
        // The hint always comes last among these elements; render appends hub lines after it.
        out.add(Ui.text(hint).id("hint").style(Ui.TextStyle.MUTED));
        return out;
    }

    static String fmt(double value) {
        // Locale.ROOT keeps a dot as the decimal separator regardless of server locale; 72.46
        // formats as "72.5".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
