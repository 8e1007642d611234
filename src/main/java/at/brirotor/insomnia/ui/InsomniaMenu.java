/*
 * Builds the status and history dialogs for the insomnia feature and registers its menu entry and
 * staff settings section with the core API. The constructor takes the required services, then
 * register wires either an external panel or a fallback sub-menu, while optional collaborators
 * (overview, dream menu, context provider, kill switch) can be attached by setters at any time.
 * show and open are the player entry points: each checks the kill switch, permission and data
 * readiness, reads the player's fatigue state, and hands a DialogRequest to the core dialog
 * service. Buttons call back into open or openHistory, so dialogs chain without keeping any
 * per-player state here.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.menu.MenuCategory;
import Brirotor.brirotor_core._uiMethods.settings.ConfigSettings;
import Brirotor.brirotor_core.compat.dialog.DialogBody;
import Brirotor.brirotor_core.compat.dialog.DialogButton;
import Brirotor.brirotor_core.compat.dialog.DialogRequest;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.YamlCheck;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SleepService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The {@code /insomnia} menu: a status dialog with action buttons — refresh, the realm, the
 * history, staff settings and (when available) the web panel or the club overview.
 *
 * <p>All texts live in {@code lang.yml}.
 */
public final class InsomniaMenu {

    /**
     * Permission string that gates the settings button in open; register passes the same literal
     * when it creates the settings section.
     */
    public static final String ADMIN = "insomnia.admin";

    private final Plugin plugin;
    private final API api;
    private final FatigueService fatigue;
    private final SleepService sleep;
    private final RestedBonusService rested;
    /**
     * Runs the plugin reload after staff save settings; applySettings catches an
     * IllegalArgumentException from it and reports it instead of letting it escape.
     */
    private final Runnable reload;
    private final Messages texts;
    /** Optional — the tabbed panel; when null only {@link #open} is used. */
    private FatiguePanel panel;
    /**
     * Optional web panel; stays null until register, and its button only appears while
     * web.available() is true.
     */
    private InsomniaWeb web;
    /** Optional — the club directory. */
    private FatigueOverview overview;
    /** Optional — the dream realm menu. */
    private DreamMenu dreams;
    /** Optional cross-plugin context lines shown on the status dialog. */
    private BiFunction<CommandSender, Player, List<String>> context = (s, p) -> List.of();

    /** Registers a context provider whose lines are appended to the status dialog (legacy color codes). */
    public void context(BiFunction<CommandSender, Player, List<String>> context) {
        // Replaces any earlier provider; passing null would make contextLines fail on the next
        // dialog open.
        this.context = context;
    }

    /** Registers the dream realm menu — its button then shows on the status dialog. */
    public void dreams(DreamMenu dreams) {
        this.dreams = dreams;
    }

    /** The context provider's lines for {@code player}, deserialized and ready to render. */
    List<Component> contextLines(Player player) {
        // The same player is passed as both sender and viewer, and every string is parsed as
        // legacy section-sign color text, so '§c' codes become component styling.
        return context.apply(player, player).stream()
                .map(LegacyComponentSerializer.legacySection()::deserialize)
                .map(Component.class::cast)
                .toList();
    }

    /** Whether the club page should appear (the overview is registered and the viewer may see it). */
    boolean hasOverview(Player player) {
        // Null-safe: an overview that was never attached simply hides the club page.
        return overview != null && overview.available(player);
    }

    /** Opens the club page (callers check {@link #hasOverview} first). */
    void openOverview(Player player) {
        overview.open(player);
    }

    /**
     * Exposes the optional dream menu to the panel; may return null.
     */
    DreamMenu dreams() {
        return dreams;
    }

    public InsomniaMenu(Plugin plugin, API api, Messages texts,
                        FatigueService fatigue, SleepService sleep, RestedBonusService rested,
                        Runnable reload) {
        // All collaborators are mandatory and checked eagerly, so a wiring mistake fails at
        // construction rather than on the first menu click.
        this.texts = Objects.requireNonNull(texts, "texts");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.api = Objects.requireNonNull(api, "api");
        this.fatigue = Objects.requireNonNull(fatigue, "fatigue");
        this.sleep = Objects.requireNonNull(sleep, "sleep");
        this.rested = Objects.requireNonNull(rested, "rested");
        this.reload = Objects.requireNonNull(reload, "reload");
    }

    /** The key of the staff settings section — {@code <pluginname>:server}. */
    public static String settingsKey(Plugin plugin) {
        // Lowercased with Locale.ROOT so the key does not vary with the server's default locale; a
        // plugin named "Insomnia" yields "insomnia:server", which matches the "server" section
        // register creates.
        return plugin.getName().toLowerCase(Locale.ROOT) + ":server";
    }

    /**
     * Registers the menu entry (via the panel or as an own sub-menu) and this plugin's settings
     * section on the core. The section is staff-only via {@link #ADMIN}.
     */
    public void register(FatiguePanel panel, InsomniaWeb web) {
        // Stored before branching so open and show see the panel and web panel from now on;
        // passing null for either is allowed.
        this.panel = panel;
        this.web = web;
        // With a panel, the panel takes over the menu entry.
        if (panel != null) {
            // The panel receives this menu first so its pages can reach contextLines, hasOverview
            // and dreams(), and is told whether a web panel exists.
            panel.menu(this);
            // The fallback entry's visibility predicate reads the enabled field on each check, so
            // a kill switch wired later through enabledWhen still hides it.
            panel.register(this::open, web != null);
        } else {
            // Fallback without a panel: the own sub-menu, categorized under "character".
            api.gui().registerMenu(plugin, "fatigue", texts.ref("menu.title"), Material.RED_BED,
                    p -> enabled.getAsBoolean() && p.hasPermission("insomnia.use"),
                    this::open,
                    MenuCategory.CHARACTER.group(), texts.ref("menu.description"));
        }

        // The settings labels are built from lang references here, and applySettings runs the
        // reload once staff apply a change.
        api.settings().register(plugin, settings(plugin, texts::ref)
                .section("server", texts.ref("settings.title"), texts.ref("settings.description"),
                        "insomnia.admin", this::applySettings));
    }

    /** Attaches the club directory; can be added later. */
    public void overview(FatigueOverview overview) {
        this.overview = overview;
    }

    /**
     * Entry point for {@code /insomnia}: opens the panel when present, otherwise the plain dialog.
     */
    public void show(Player player) {
        // The kill switch is checked before the panel branch, so neither the panel nor the plain
        // dialog opens while the feature is off.
        if (!enabled.getAsBoolean()) {
            player.sendMessage(texts.chat(player, "feature_off"));
            return;
        }
        if (panel != null) {
            panel.open(player);
        } else {
            open(player);
        }
    }

    /** Always enabled until {@link #enabledWhen} wires the kill switch. */
    private BooleanSupplier enabled = () -> true;

    /** Wires the master kill switch: the menu entry vanishes and {@link #show} answers "disabled". */
    public void enabledWhen(BooleanSupplier enabled) {
        // Null is rejected because show and the menu predicate call the supplier without a check;
        // the field's initializer has already run before the constructor, so it defaults to true
        // until this is called.
        this.enabled = Objects.requireNonNull(enabled, "enabled");
    }

    private void applySettings(Player admin) {
        try {
            // Only IllegalArgumentException is caught and shown to the admin with its message
            // under the "errors" placeholder; any other exception from the reload propagates.
            reload.run();
        } catch (IllegalArgumentException invalid) {
            admin.sendMessage(texts.chat(admin, "config_invalid", "errors", invalid.getMessage()));
        }
    }

    /**
     * The registered settings — the tunable values of this plugin, each with an editor in the
     * module config GUI. Labels and descriptions live as {@code setting.*} keys in lang.yml.
     */
    public static ConfigSettings settings(Plugin plugin, Function<String, String> ref) {
        // Values are read from the live plugin config and written back through
        // YamlCheck.saveConfig; every label and description is passed through ref, so the core
        // resolves the text later rather than storing a translated string.
        return ConfigSettings.of(plugin::getConfig, () -> YamlCheck.saveConfig(plugin))
                .toggle("fatigue.enabled", ref.apply("setting.fatigue.enabled.label"), ref.apply("setting.fatigue.enabled.desc"))
                .decimal("fatigue.slowdown", ref.apply("setting.fatigue.slowdown.label"), ref.apply("setting.fatigue.slowdown.desc"), 0.5D, 10.0D, 0.5D)
                .decimal("fatigue.base_per_minute", ref.apply("setting.fatigue.base_per_minute.label"), ref.apply("setting.fatigue.base_per_minute.desc"), 0.0D, 1.0D, 0.005D)
                .decimal("fatigue.debt_per_minute", ref.apply("setting.fatigue.debt_per_minute.label"), ref.apply("setting.fatigue.debt_per_minute.desc"), 0.0D, 1.0D, 0.0025D)
                .decimal("sleep.fatigue_recovery_per_second", ref.apply("setting.sleep.fatigue_recovery_per_second.label"), ref.apply("setting.sleep.fatigue_recovery_per_second.desc"), 0.0D, 5.0D, 0.1D)
                .decimal("sleep.debt_recovery_per_second", ref.apply("setting.sleep.debt_recovery_per_second.label"), ref.apply("setting.sleep.debt_recovery_per_second.desc"), 0.0D, 5.0D, 0.1D)
                .toggle("sleep.cancel_vanilla_night_skip", ref.apply("setting.sleep.cancel_vanilla_night_skip.label"), ref.apply("setting.sleep.cancel_vanilla_night_skip.desc"))
                .toggle("sleep.dialog.enabled", ref.apply("setting.sleep.dialog.enabled.label"), ref.apply("setting.sleep.dialog.enabled.desc"))
                // Acceleration
                .toggle("sleep.acceleration.enabled", ref.apply("setting.sleep.acceleration.enabled.label"), ref.apply("setting.sleep.acceleration.enabled.desc"))
                .decimal("sleep.acceleration.min_speed", ref.apply("setting.sleep.acceleration.min_speed.label"), ref.apply("setting.sleep.acceleration.min_speed.desc"), 1.0D, 100.0D, 0.5D)
                .decimal("sleep.acceleration.max_speed", ref.apply("setting.sleep.acceleration.max_speed.label"), ref.apply("setting.sleep.acceleration.max_speed.desc"), 1.0D, 100.0D, 0.5D)
                .toggle("stimulants.enabled", ref.apply("setting.stimulants.enabled.label"), ref.apply("setting.stimulants.enabled.desc"))
                .toggle("hallucinations.enabled", ref.apply("setting.hallucinations.enabled.label"), ref.apply("setting.hallucinations.enabled.desc"))
                .decimal("hallucinations.chance_exhausted", ref.apply("setting.hallucinations.chance_exhausted.label"), ref.apply("setting.hallucinations.chance_exhausted.desc"), 0.0D, 1.0D, 0.01D)
                .decimal("hallucinations.chance_overmuedet", ref.apply("setting.hallucinations.chance_overmuedet.label"), ref.apply("setting.hallucinations.chance_overmuedet.desc"), 0.0D, 1.0D, 0.01D)
                .decimal("hallucinations.chance_sleep_deprivation", ref.apply("setting.hallucinations.chance_sleep_deprivation.label"), ref.apply("setting.hallucinations.chance_sleep_deprivation.desc"), 0.0D, 1.0D, 0.01D)
                .toggle("microsleep.enabled", ref.apply("setting.microsleep.enabled.label"), ref.apply("setting.microsleep.enabled.desc"))
                .decimal("microsleep.min_fatigue", ref.apply("setting.microsleep.min_fatigue.label"), ref.apply("setting.microsleep.min_fatigue.desc"), 0.0D, 100.0D, 1.0D)
                .decimal("microsleep.chance_per_check", ref.apply("setting.microsleep.chance_per_check.label"), ref.apply("setting.microsleep.chance_per_check.desc"), 0.0D, 1.0D, 0.01D)
                .integer("microsleep.cooldown_seconds", ref.apply("setting.microsleep.cooldown_seconds.label"), ref.apply("setting.microsleep.cooldown_seconds.desc"), 10, 1800, 10)
                .toggle("insomnia_mobs.enabled", ref.apply("setting.insomnia_mobs.enabled.label"), ref.apply("setting.insomnia_mobs.enabled.desc"))
                .decimal("insomnia_mobs.min_fatigue", ref.apply("setting.insomnia_mobs.min_fatigue.label"), ref.apply("setting.insomnia_mobs.min_fatigue.desc"), 0.0D, 100.0D, 1.0D)
                .decimal("insomnia_mobs.base_spawn_chance", ref.apply("setting.insomnia_mobs.base_spawn_chance.label"), ref.apply("setting.insomnia_mobs.base_spawn_chance.desc"), 0.0D, 1.0D, 0.01D)
                .toggle("rested.enabled", ref.apply("setting.rested.enabled.label"), ref.apply("setting.rested.enabled.desc"))
                .integer("rested.duration_minutes", ref.apply("setting.rested.duration_minutes.label"), ref.apply("setting.rested.duration_minutes.desc"), 5, 240, 5)
                .decimal("rested.xp_multiplier", ref.apply("setting.rested.xp_multiplier.label"), ref.apply("setting.rested.xp_multiplier.desc"), 1.0D, 2.0D, 0.01D)
                .toggle("rest.campfire.enabled", ref.apply("setting.rest.campfire.enabled.label"), ref.apply("setting.rest.campfire.enabled.desc"))
                .decimal("rest.campfire.fatigue_per_second", ref.apply("setting.rest.campfire.fatigue_per_second.label"), ref.apply("setting.rest.campfire.fatigue_per_second.desc"), 0.0D, 2.0D, 0.05D)
                .decimal("rest.campfire.min_fatigue", ref.apply("setting.rest.campfire.min_fatigue.label"), ref.apply("setting.rest.campfire.min_fatigue.desc"), 0.0D, 100.0D, 1.0D)
                // The player menu
                .toggle("player_menu.enabled", ref.apply("setting.player_menu.enabled.label"), ref.apply("setting.player_menu.enabled.desc"))
                .toggle("player_menu.show_stage_to_players", ref.apply("setting.player_menu.show_stage_to_players.label"), ref.apply("setting.player_menu.show_stage_to_players.desc"))
                // Integrations
                .toggle("integrations.cityclaim", ref.apply("setting.integrations.cityclaim.label"), ref.apply("setting.integrations.cityclaim.desc"))
                .toggle("integrations.bloodmoon", ref.apply("setting.integrations.bloodmoon.label"), ref.apply("setting.integrations.bloodmoon.desc"));
    }

    public void open(Player player) {
        // Checked here as well as in the menu predicate because button callbacks and the panel
        // call open directly.
        if (!player.hasPermission("insomnia.use")) {
            player.sendMessage(texts.chat(player, "no_permission"));
            return;
        }
        // Before the player's data is loaded, require cannot be used, so the player gets a
        // "loading" notice instead of a dialog.
        if (!fatigue.ready(player.getUniqueId())) {
            player.sendMessage(texts.chat(player, "data_loading"));
            return;
        }
        PlayerFatigueState state = fatigue.require(player.getUniqueId());
        // One timestamp serves both the rested bonus and the stimulant check, so the two lines
        // agree about the same instant.
        long now = System.currentTimeMillis();

        List<Component> lines = new ArrayList<>();
        // The stage name is colored by stageColor; fatigue and sleep debt each get a ten-block bar
        // and a one-decimal value.
        InsomniaStage stage = state.insomniaStage();
        lines.add(texts.component(player, "dialog.state",
                "stage", Component.text(texts.stageName(player, stage), stageColor(stage))));
        lines.add(texts.component(player, "dialog.fatigue", "bar", bar(state.fatigue()), "value", fmt(state.fatigue())));
        lines.add(texts.component(player, "dialog.debt", "bar", bar(state.sleepDebt()), "value", fmt(state.sleepDebt())));
        lines.add(texts.component(player, "dialog.rested", "rested", texts.restedLeft(player,
                rested.remainingMinutes(player.getUniqueId(), now))));
        // Only an active stimulant adds a line; an expiry in the past or equal to now is skipped.
        if (state.stimulantUntilEpochMillis() > now) {
            // Ceiling division to whole minutes: 90,001 ms left gives (90,001 + 59,999) / 60,000 =
            // 2 minutes, and any positive remainder shows at least 1.
            long minutes = Math.max(1L, (state.stimulantUntilEpochMillis() - now + 60_000L - 1L) / 60_000L);
            lines.add(texts.component(player, "dialog.stimulant", "minutes", minutes));
        }
        if (sleep.isSleeping(player.getUniqueId())) {
            lines.add(texts.component(player, "dialog.sleeping"));
        }
        // Stage hint in gray, followed by any lines from the registered context provider.
        lines.add(Component.text(texts.hint(player, stage), NamedTextColor.GRAY));
        // Cross-plugin context lines ride along.
        lines.addAll(contextLines(player));

        // Button order is fixed: realm, refresh, history, triggers, then optional settings, club
        // and web buttons, then back and home.
        List<DialogButton> buttons = new ArrayList<>();
        // The realm comes first when available.
        if (dreams != null && dreams.available(player)) {
            buttons.add(new DialogButton(texts.component(player, "qol.realm"),
                    (p, r) -> dreams.open(p)));
        }
        // Refresh simply reopens this dialog, which re-reads state and re-runs the permission and
        // readiness checks.
        buttons.add(new DialogButton(texts.component(player, "dialog.refresh"),
                (p, r) -> open(p)));
        // History and triggers each open their own dialog.
        buttons.add(new DialogButton(texts.component(player, "panel.tab-history"),
                (p, r) -> openHistory(p, false)));
        buttons.add(new DialogButton(texts.component(player, "panel.tab-triggers"),
                (p, r) -> openHistory(p, true)));
        // Texts for settings, back and home come from the core language rather than lang.yml.
        Lang coreLang = api.lang().core();
        if (player.hasPermission(ADMIN)) {
            // Label and fallback message come from the core's language keys.
            buttons.add(new DialogButton(coreLang.translatable("menu.settings-button"),
                    (p, r) -> {
                        // openSection reports false when the section cannot be opened, and the
                        // core's unavailable message is sent instead.
                        if (!api.settings().openSection(p, settingsKey(plugin))) {
                            coreLang.send(p, "common.settings-unavailable");
                        }
                    }));
        }
        // Both conditions are evaluated when the dialog is built, so an overview attached
        // afterwards shows up on the next open.
        if (hasOverview(player)) {
            buttons.add(new DialogButton(texts.component(player, "overview.button"),
                    (p, r) -> overview.open(p)));
        }
        // Only when the web panel is available — otherwise the button would lead nowhere.
        if (web != null && web.available()) {
            buttons.add(new DialogButton(texts.component(player, "dialog.web"),
                    (p, r) -> web.open(p, null)));
        }
        // Back to the character category and to home.
        buttons.add(new DialogButton(Component.text("← ").append(
                coreLang.translatable(MenuCategory.CHARACTER.langKey() + ".title")),
                (p, r) -> api.gui().openDirectory(p, 0, MenuCategory.CHARACTER.group())));
        buttons.add(new DialogButton(coreLang.translatable("menu.home"),
                (p, r) -> api.gui().openDirectory(p, 0)));

        // The validity predicate drops the dialog if the player goes offline or loses the use
        // permission; the close callback does nothing.
        api.dialogs().open(plugin, player, new DialogRequest(
                texts.component(player, "dialog.title"),
                lines.stream().map(line -> DialogBody.plainMessage(line, 300)).toList(),
                List.of(), buttons,
                p -> p.isOnline() && p.hasPermission("insomnia.use"),
                () -> {},
                texts.text(player, "dialog.close"),
                2));
    }

    /** The history dialog (read-only), either all entries or only the triggers. */
    public void openHistory(Player player, boolean triggers) {
        // Same permission and readiness gate as open, since the history buttons can be clicked
        // from a dialog that has gone stale.
        if (!player.hasPermission("insomnia.use")) {
            player.sendMessage(texts.chat(player, "no_permission"));
            return;
        }
        if (!fatigue.ready(player.getUniqueId())) {
            player.sendMessage(texts.chat(player, "data_loading"));
            return;
        }
        // Formatting and filtering live in FatiguePanel.historyLines; triggers=true keeps only
        // trigger entries.
        List<String> entries = FatiguePanel.historyLines(texts, player,
                fatigue.recentHistory(player.getUniqueId()), triggers, System.currentTimeMillis());
        List<DialogBody> body = new ArrayList<>();
        // The empty message follows the mode, so an empty trigger list and an empty full history
        // read differently.
        if (entries.isEmpty()) {
            body.add(DialogBody.plainMessage(Component.text(texts.plain(player, triggers
                    ? "history.no_triggers" : "history.empty"), NamedTextColor.GRAY), 300));
        }
        for (String line : entries) {
            body.add(DialogBody.plainMessage(Component.text(line), 300));
        }
        // This footer is appended in every case, including when the list is empty.
        body.add(DialogBody.plainMessage(Component.text(texts.plain(player, "history.memory_only"),
                NamedTextColor.DARK_GRAY), 300));
        // The first button flips the mode and is labelled with the other tab; the second returns
        // to the status dialog.
        List<DialogButton> buttons = List.of(
                new DialogButton(texts.component(player, triggers ? "panel.tab-history" : "panel.tab-triggers"),
                        (p, r) -> openHistory(p, !triggers)),
                new DialogButton(texts.component(player, "panel.tab-status"), (p, r) -> open(p)));
        // The title names the current mode, the reverse of the first button's label.
        api.dialogs().open(plugin, player, new DialogRequest(
                texts.component(player, triggers ? "panel.tab-triggers" : "panel.tab-history"),
                body, List.of(), buttons,
                p -> p.isOnline() && p.hasPermission("insomnia.use"),
                () -> {},
                texts.text(player, "dialog.close"), 2));
    }

    /**
     * Exhaustive switch over every stage, so adding a stage without a color here stops
     * compilation.
     */
    private static NamedTextColor stageColor(InsomniaStage stage) {
        return switch (stage) {
            case RESTED -> NamedTextColor.GREEN;
            case TIRED -> NamedTextColor.YELLOW;
            case EXHAUSTED -> NamedTextColor.GOLD;
            case OVERMUEDET -> NamedTextColor.RED;
            case SLEEP_DEPRIVATION -> NamedTextColor.DARK_RED;
        };
    }

    /** 0–100 as ten blocks. */
    static String bar(double value) {
        // Clamps to 0–100, then rounds tenths: 47 gives 4.7 and 5 filled blocks, -5 gives none and
        // 130 gives all ten.
        int filled = (int) Math.round(Math.max(0.0D, Math.min(100.0D, value)) / 10.0D);
        // Always exactly ten characters, e.g. 47 renders as "█████░░░░░".
        return "█".repeat(filled) + "░".repeat(10 - filled);
    }

    private static String fmt(double value) {
        // German locale gives a decimal comma, so 73.46 renders as "73,5".
        return String.format(Locale.GERMAN, "%.1f", value);
    }
}
