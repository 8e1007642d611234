/*
 * Lists every online player who has a fatigue state, sorted by fatigue, filtered by name and split
 * into pages of MAX_ROWS. Player viewers get a dialog with a search field, paging and one button
 * per row, while other senders get the same page as chat lines. A row button opens a detail screen
 * for that player with rest, clear-debt and ±STEP fatigue actions. Every button carries the
 * current page and filter so that returning lands where the viewer was. Access is checked through
 * available() on every open and every action: the enabled supplier must pass and the viewer must
 * hold ADMIN.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.compat.dialog.DialogBody;
import Brirotor.brirotor_core.compat.dialog.DialogButton;
import Brirotor.brirotor_core.compat.dialog.DialogInput;
import Brirotor.brirotor_core.compat.dialog.DialogRequest;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.CampfireRestService;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.RestedBonusService;
import at.brirotor.insomnia.service.SleepService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Paged admin overview of the fatigue state of every online player.
 */
public final class FatigueOverview {

    /**
     * The permission needed to open any screen here and to run any action from it.
     */
    public static final String ADMIN = "insomnia.admin";

    /**
     * Rows per page, used the same way by the dialog, the chat output and pages().
     */
    static final int MAX_ROWS = 40;
    /**
     * How far the less and more buttons move the displayed fatigue in one click.
     */
    static final double STEP = 20.0D;

    /** One player's line in the overview. */
    public record Row(UUID id, String name, InsomniaStage stage, double fatigue, double debt,
                      boolean sleeping, boolean resting) {
    }

    private final Plugin plugin;
    private final API api;
    private final Messages texts;
    private final FatigueService fatigue;
    private final SleepService sleep;
    private final RestedBonusService rested;
    private final CampfireRestService campfire;
    /**
     * Optional. When null, no back-to-menu button is added to the overview.
     */
    private InsomniaMenu menu;
    /**
     * Defaults to always on until enabledWhen replaces it. It is asked again on every availability
     * check.
     */
    private BooleanSupplier enabled = () -> true;

    /** Sets the condition under which the overview is available. */
    public void enabledWhen(BooleanSupplier enabled) {
        this.enabled = enabled;
    }

    boolean available(CommandSender viewer) {
        return enabled.getAsBoolean() && viewer.hasPermission(ADMIN);
    }

    public FatigueOverview(Plugin plugin, API api, Messages texts, FatigueService fatigue,
                           SleepService sleep, RestedBonusService rested, CampfireRestService campfire) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.api = Objects.requireNonNull(api, "api");
        this.texts = Objects.requireNonNull(texts, "texts");
        this.fatigue = Objects.requireNonNull(fatigue, "fatigue");
        this.sleep = Objects.requireNonNull(sleep, "sleep");
        this.rested = Objects.requireNonNull(rested, "rested");
        // Unlike the other services, this one is not null-checked; row() treats a null campfire
        // service as never resting.
        this.campfire = campfire;
    }

    /** Used for the optional root button and its return path. */
    public void menu(InsomniaMenu menu) {
        this.menu = menu;
    }

    /**
     * Registers the fatigue tab in the core player menu.
     *
     * @param config The insomnia config the tab reads from
     */
    public void registerPlayerMenu(InsomniaConfig config) {
        // Passes this overview to the fatigue tab registration along with the player menu from the
        // core GUI.
        FatiguePlayerMenu.register(plugin, api.gui().playerMenu(), config, texts.lang(), fatigue, this);
    }

    /** Orders rows by fatigue, highest first, then by name. */
    static List<Row> order(Collection<Row> rows) {
        // Example: fatigue 80 "bob" comes before 50 "Cy". For a tie at 50, "amy" comes before
        // "Bob" because names are compared in lower case.
        return rows.stream()
                .sorted(Comparator.comparingDouble(Row::fatigue).reversed()
                        .thenComparing(row -> row.name().toLowerCase(Locale.ROOT)))
                .toList();
    }

    List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Online players without a fatigue state are left out of the overview.
            PlayerFatigueState state = fatigue.state(player.getUniqueId()).orElse(null);
            if (state != null) {
                rows.add(row(player, state));
            }
        }
        return order(rows);
    }

    /** The overview's page numbers, as strings. */
    public List<String> pages() {
        // Counts pages over all rows with no name filter, rounding up and never going below one.
        // With 41 rows, (41 + 39) / 40 = 2 gives "1" and "2"; with 0 rows it still gives "1".
        return IntStream.rangeClosed(1, Math.max(1, (rows().size() + MAX_ROWS - 1) / MAX_ROWS))
                .mapToObj(Integer::toString)
                .toList();
    }

    private Row row(Player player, PlayerFatigueState state) {
        UUID id = player.getUniqueId();
        return new Row(id, player.getName(), state.insomniaStage(), state.fatigue(), state.sleepDebt(),
                sleep.isSleeping(id), campfire != null && campfire.resting(id));
    }

    public void open(CommandSender viewer) {
        open(viewer, 1, "");
    }

    /**
     * The name filter of a search, separated from the dialog so it works without a player.
     * An empty or blank filter keeps every row.
     *
     * @param rows   The ordered overview rows
     * @param filter The substring to look for in a player's name
     * @return The rows whose name contains the filter, case-insensitively
     */
    static List<Row> matching(List<Row> rows, String filter) {
        // The filter must not be null. A blank filter strips to an empty needle, and every name
        // contains the empty string, so every row is kept.
        String needle = filter.strip().toLowerCase(Locale.ROOT);
        return rows.stream()
                .filter(row -> row.name().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    public void open(CommandSender viewer, int requestedPage, String filter) {
        if (!available(viewer)) {
            viewer.sendMessage(texts.chat(viewer, "no_permission"));
            return;
        }
        List<Row> rows = matching(rows(), filter);
        // Example: 85 matching rows give (85 + 39) / 40 = 3 pages. A request for page 5 is clamped
        // to 3, so start = 80 and rows 80 to 84 are shown; page 0 or a negative page becomes 1.
        int pages = Math.max(1, (rows.size() + MAX_ROWS - 1) / MAX_ROWS);
        int page = Math.clamp(requestedPage, 1, pages);
        int start = (page - 1) * MAX_ROWS;
        // With no rows there is one page, start is 0 and subList(0, 0) is empty, so the dialog
        // shows no row buttons.
        List<Row> visible = rows.subList(start, Math.min(start + MAX_ROWS, rows.size()));
        // Players get the dialog. Any other sender, such as the console, gets the same page as
        // chat lines without buttons.
        if (viewer instanceof Player admin) {
            List<DialogBody> body = new ArrayList<>();
            // The count here is the number of rows after filtering, not the number of players
            // online.
            body.add(DialogBody.plainMessage(texts.component(admin, rows.isEmpty() ? "overview.empty"
                    : "overview.intro", "count", rows.size()), 300));
            body.add(line(admin, "history.page", "page", page, "pages", pages));
            DialogInput search = DialogInput.text("filter", texts.component(admin, "qol.search"))
                    .initial(filter)
                    .build();
            List<DialogButton> buttons = new ArrayList<>();
            for (Row row : visible) {
                UUID target = row.id();
                // Each row button captures the player's UUID together with the current page and
                // filter. The target is looked up again when the button is clicked.
                buttons.add(new DialogButton(texts.component(admin, "overview.row",
                        "player", row.name(), "stage", texts.stageName(admin, row.stage()),
                        "fatigue", fmt(row.fatigue()), "state", stateLabel(admin, row)),
                        texts.component(admin, "overview.row_hover", "debt", fmt(row.debt())),
                                (p, response) -> openPlayer(p, target, page, filter)));
            }
            // A search always restarts at page 1, and a missing text value becomes an empty
            // filter.
            buttons.add(new DialogButton(texts.component(admin, "qol.search"),
                    (p, r) -> open(p, 1, Objects.toString(r.getText("filter"), ""))));
            if (page > 1) {
                buttons.add(new DialogButton(texts.component(admin, "qol.previous"),
                        (p, r) -> open(p, page - 1, filter)));
            }
            if (page < pages) {
                buttons.add(new DialogButton(texts.component(admin, "qol.next"),
                        (p, r) -> open(p, page + 1, filter)));
            }
            buttons.add(new DialogButton(texts.component(admin, "dialog.refresh"),
                    (p, r) -> open(p, page, filter)));
            if (menu != null) {
                buttons.add(new DialogButton(texts.component(admin, "overview.back_menu"),
                        (p, response) -> menu.open(p)));
            }
            // The dialog stays usable only while the admin is online and still passes available().
            api.dialogs().open(plugin, admin, new DialogRequest(texts.component(admin, "overview.title"),
                    body, List.of(search), buttons, p -> p.isOnline() && available(p),
                    () -> { }, texts.text(admin, "dialog.close"), 2));
        } else {
            viewer.sendMessage(texts.chat(viewer, "overview.chat_title", "count", rows.size()));
            viewer.sendMessage(texts.text(viewer, "history.page", "page", page, "pages", pages));
            for (Row row : visible) {
                viewer.sendMessage(texts.text(viewer, "overview.chat_line", "player", row.name(),
                        "stage", texts.stageName(viewer, row.stage()), "fatigue", fmt(row.fatigue()),
                        "debt", fmt(row.debt()), "state", stateLabel(viewer, row)));
            }
            // In chat, the empty notice comes after the title and page lines.
            if (rows.isEmpty()) {
                viewer.sendMessage(texts.text(viewer, "overview.empty", "count", rows.size()));
            }
        }
    }

    public void openPlayer(Player admin, UUID targetId) {
        openPlayer(admin, targetId, 1, "");
    }

    /**
     * The access check comes first. The target must then be online and have a state, otherwise
     * only a chat message is sent and no dialog opens.
     */
    private void openPlayer(Player admin, UUID targetId, int page, String filter) {
        if (!available(admin)) {
            admin.sendMessage(texts.chat(admin, "no_permission"));
            return;
        }
        Player target = Bukkit.getPlayer(targetId);
        PlayerFatigueState state = target == null ? null : fatigue.state(targetId).orElse(null);
        if (target == null || state == null) {
            admin.sendMessage(texts.chat(admin, "player_not_found"));
            return;
        }
        Row row = row(target, state);
        // Only used to work out the remaining rested minutes for the display.
        long now = System.currentTimeMillis();
        List<DialogBody> body = new ArrayList<>();
        body.add(line(admin, "dialog.state", "stage", texts.stageName(admin, row.stage())));
        body.add(line(admin, "dialog.fatigue", "bar", InsomniaMenu.bar(row.fatigue()), "value", fmt(row.fatigue())));
        body.add(line(admin, "dialog.debt", "bar", InsomniaMenu.bar(row.debt()), "value", fmt(row.debt())));
        body.add(line(admin, "dialog.rested", "rested",
                texts.restedLeft(admin, rested.remainingMinutes(targetId, now))));
        String status = stateLabel(admin, row);
        // Sleeping or resting adds an activity line; in any other case the line is left out.
        if (!status.isEmpty()) {
            body.add(line(admin, "overview.activity", "state", status));
        }
        List<DialogButton> buttons = new ArrayList<>();
        // Fatigue and debt are read before the rest so the audit receives the old values alongside
        // the new ones.
        buttons.add(action(admin, "overview.action.rest", targetId, page, filter, true, (p, t) -> {
            double before = fatigue.fatigue(t.getUniqueId());
            double debtBefore = fatigue.sleepDebt(t.getUniqueId());
            sleep.forceRest(t, System.currentTimeMillis());
            fatigue.audit(p, t, before, debtBefore);
            p.sendMessage(texts.text(p, "admin.rested", "player", t.getName()));
        }));
        // Sets debt to zero, and the chat message reports the debt read back after the change.
        buttons.add(action(admin, "overview.action.clear_debt", targetId, page, filter, true, (p, t) -> {
            double before = fatigue.fatigue(t.getUniqueId());
            double debtBefore = fatigue.sleepDebt(t.getUniqueId());
            fatigue.setDebt(t.getUniqueId(), 0.0D);
            fatigue.audit(p, t, before, debtBefore);
            p.sendMessage(texts.text(p, "admin.set_debt", "player", t.getName(),
                    "value", fmt(fatigue.sleepDebt(t.getUniqueId()))));
        }));
        // The fatigue steps run without a confirmation dialog, unlike rest and clear debt.
        buttons.add(action(admin, "overview.action.less", targetId, page, filter, false,
                (p, t) -> changeFatigue(p, t, -STEP)));
        buttons.add(action(admin, "overview.action.more", targetId, page, filter, false,
                (p, t) -> changeFatigue(p, t, STEP)));
        // Returns to the overview on the same page and with the same filter the admin came from.
        buttons.add(new DialogButton(texts.component(admin, "overview.back"),
                (p, response) -> open(p, page, filter)));
        api.dialogs().open(plugin, admin, new DialogRequest(
                texts.component(admin, "overview.player_title", "player", target.getName()),
                body, List.of(), buttons, p -> p.isOnline() && available(p), () -> { },
                texts.text(admin, "dialog.close"), 2));
    }

    /** The fatigue value a shift lands on, kept inside 0 to 100. */
    static double shifted(double fatigue, double delta) {
        // Example: 95 + 20 gives 100, and 10 − 20 gives 0.
        return Math.max(0.0D,
                Math.min(100.0D, fatigue + delta));
    }

    /**
     * The raw base an admin shift writes: the raw value moved by the same amount the
     * displayed fatigue moves, so the displayed value lands on the shifted level.
     *
     * @param state The player before the shift
     * @param delta The change applied
     * @return The raw base to store
     */
    static double rawAfterShift(PlayerFatigueState state, double delta) {
        // The stored raw value can differ from the displayed fatigue, so only the displayed
        // difference is added to it. Example: raw 90, displayed 95, delta +20: shifted is 100, and
        // the raw value becomes 100 + (90 − 95) = 95.
        return shifted(state.fatigue(), delta) + (state.rawFatigue() - state.fatigue());
    }

    private void changeFatigue(Player admin, Player target, double delta) {
        UUID id = target.getUniqueId();
        PlayerFatigueState state = fatigue.state(id).orElse(null);
        if (state == null) {
            return;
        }
        // Read before the write so the audit gets the old fatigue and debt.
        double before = fatigue.fatigue(target.getUniqueId());
        double debtBefore = fatigue.sleepDebt(target.getUniqueId());
        fatigue.setFatigue(id, rawAfterShift(state, delta));
        fatigue.audit(admin, target, before, debtBefore);
        // Reports the displayed fatigue after the write, not the raw value that was stored.
        admin.sendMessage(texts.text(admin, "admin.set_fatigue", "player", target.getName(),
                "value", fmt(fatigue.fatigue(id))));
    }

    private DialogButton action(Player admin, String key, UUID targetId, int page, String filter,
                                boolean confirm, BiConsumer<Player, Player> action) {
        // Runs the checks again when the action is applied, whether straight from the button or
        // after a confirmation. After the action it reopens the player screen so the shown values
        // are current.
        Consumer<Player> apply = p -> {
            if (!available(p)) {
                p.sendMessage(texts.chat(p, "no_permission"));
                return;
            }
            Player target = Bukkit.getPlayer(targetId);
            if (target == null || !fatigue.ready(targetId)) {
                p.sendMessage(texts.chat(p, "player_not_found"));
                return;
            }
            action.accept(p, target);
            openPlayer(p, targetId, page, filter);
        };
        // A button without confirmation applies at once. A button with confirmation first checks
        // the admin, the target and target readiness, and returns silently if any check fails,
        // without opening the question.
        return new DialogButton(texts.component(admin, key), (p, response) -> {
            if (!confirm) {
                apply.accept(p);
                return;
            }
            Player target = Bukkit.getPlayer(targetId);
            if (!available(p) || target == null || !fatigue.ready(targetId)) {
                return;
            }
            // Only called after ready() has passed for this target, and it supplies the current
            // values shown in the question.
            PlayerFatigueState state = fatigue.require(targetId);
            // Only the rest and clear-debt buttons ask for confirmation, so any confirmed key
            // other than rest gets the debt question. Cancelling reopens the same player screen.
            Confirmation.open(plugin, api, texts, p, texts.plain(p,
                    key.equals("overview.action.rest") ? "qol.rest_confirm"
                            : "qol.debt_confirm",
                    "player", target.getName(), "fatigue", fmt(state.fatigue()),
                    "debt", fmt(state.sleepDebt())),
                    this::available, apply, cancelled -> openPlayer(
                            cancelled, targetId, page, filter));
        });
    }

    /**
     * Sleeping wins over resting, and the empty string means neither.
     */
    private String stateLabel(CommandSender viewer, Row row) {
        if (row.sleeping()) {
            return texts.text(viewer, "overview.sleeping");
        }
        return row.resting() ? texts.text(viewer, "overview.resting") : "";
    }

    /**
     * Uses the same message width of 300 as the other dialog lines.
     */
    private DialogBody line(CommandSender viewer, String key, Object... placeholders) {
        Component text = texts.component(viewer, key, placeholders);
        return DialogBody.plainMessage(text, 300);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; for example,
     * 12.345 becomes "12.3".
     */
    static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
