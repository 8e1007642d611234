/*
 * Builds the player-facing dream dialogs on top of DreamService and the config toggles. A single
 * action list drives both the top-level dialog in open() and the panel version in panel(), so both
 * always show the same entries in the same order. Each screen method checks availability again
 * before it renders, and every dialog button made by button() checks it again when clicked. show()
 * turns plain text lines into legacy-formatted dialog body rows, and the dialog is given available
 * as its condition for staying valid.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.compat.dialog.DialogBody;
import Brirotor.brirotor_core.compat.dialog.DialogButton;
import Brirotor.brirotor_core.compat.dialog.DialogRequest;
import Brirotor.brirotor_core.panel.PanelContext;
import Brirotor.brirotor_core.panel.Result;
import Brirotor.brirotor_core.panel.Ui;

import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.dream.DreamService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One player-facing door for the dream actions: quests, claims, weekly goals, companions.
 * The menu sits on top of the same services the commands use.
 *
 * A button is only built when it would do something for this player. A quest button is
 * not offered at all when there are no quest actions.
 */
public final class DreamMenu {

    private final Plugin plugin;
    private final API api;
    private final Messages texts;
    private final DreamService dreams;
    private final InsomniaConfig config;
    /**
     * Only used by the status button on the top-level screen, which calls menu::show.
     */
    private final InsomniaMenu menu;

    public DreamMenu(Plugin plugin, API api, Messages texts, DreamService dreams,
                     InsomniaConfig config, InsomniaMenu menu) {
        this.plugin = plugin;
        this.api = api;
        this.texts = texts;
        this.dreams = dreams;
        this.config = config;
        this.menu = menu;
    }

    /** Whether the menu and the dream feature are enabled and the player may use them. */
    boolean available(Player player) {
        // The toggles and permissions are read on every call, so a change takes effect on the next
        // render or click. Every screen and every button goes through this check.
        return config.menuEnabled()
                && config.dreamEnabled()
                && player.hasPermission("insomnia.use")
                && player.hasPermission("insomnia.dream");
    }

    /** A button's text key suffix and the screen it opens. */
    private record Action(String label, Consumer<Player> run) {
    }

    /**
     * Everything worth a button for this player, in display order. Presence and action come
     * from the same list, so a row can never appear without doing something or do something
     * it does not appear.
     */
    private List<Action> actions(Player player) {
        // Pouch is always offered. Quest needs at least one quest action, weekly needs both the
        // weekly toggle and dreams.hasKeep(), and companions needs only its toggle. An empty quest
        // list therefore gives a list of pouch alone.
        List<Action> result = new ArrayList<>();
        if (!dreams.questActions(player).isEmpty()) {
            result.add(new Action("quest", this::quest));
        }
        result.add(new Action("pouch", this::pouch));
        if (config.dreamWeeklyEnabled() && dreams.hasKeep()) {
            result.add(new Action("weekly", this::weekly));
        }
        if (config.dreamCompanionsEnabled()) {
            result.add(new Action("companions", this::companions));
        }
        return result;
    }

    /**
     * The same controls, rendered for a player menu panel. Each button calls the same
     * method a dialog button does, and that method checks availability itself.
     *
     * @param ctx The context the dream menu builds its controls on
     * @return The panel, empty when there is nothing for this player to do here
     */
    Ui.Box panel(PanelContext ctx) {
        // No availability check here. It relies on each action method returning early when the
        // player may not use it.
        Player player = ctx.player();
        Ui.Box box = Ui.col();
        for (Action action : actions(player)) {
            String key = action.label();
            box.child(Ui.button(key).label(ctx.text("qol." + key))
                    .onClick(clicked -> {
                        // The click reports Result.ok() even when the action method returned early
                        // without opening anything.
                        action.run().accept(player);
                        return Result.ok();
                    }));
        }
        return box;
    }

    /** Top-level: the doors into the realm. Does nothing if the menu is not available. */
    void open(Player player) {
        if (!available(player)) {
            return;
        }
        // Button order follows actions(), with the status button always last.
        List<DialogButton> buttons = new ArrayList<>();
        for (Action action : actions(player)) {
            buttons.add(button(player, "qol." + action.label(), action.run()));
        }
        // Goes through button() like the others, so it is also dropped silently when the menu
        // stops being available.
        buttons.add(button(player, "panel.tab-status", menu::show));
        // The top-level screen has no body text, only buttons.
        show(player, "qol.realm", List.of(), buttons);
    }

    private void quest(Player player) {
        // The quest list is fetched again because the one that built the top-level button may be
        // out of date by the time of the click.
        if (!available(player) || dreams.questActions(player).isEmpty()) {
            return;
        }
        List<DialogButton> buttons = new ArrayList<>();
        for (String action : dreams.questActions(player)) {
            // "status" gets no button.
            if (action.equals("status")) {
                continue;
            }
            // The label key is built from the action string, so each quest action needs a matching
            // commands.dream.values entry.
            buttons.add(button(player, "commands.dream.values." + action, p -> {
                dreams.quest(p, action);
                // pause and start reopen the quest screen so its status lines are current.
                if (action.equals("pause") || action.equals("start")) {
                    quest(p);
                }
            }));
        }
        // Every sub-screen ends with a button back to the top-level screen.
        buttons.add(button(player, "qol.realm", this::open));
        show(player, "qol.quest", dreams.questLines(player), buttons);
    }

    private void pouch(Player player) {
        // A null outcome means no outcome line is shown.
        pouch(player, null);
    }

    /**
     * The pouch screen. Re-renders itself after a claim so the claim's outcome message
     * shows up next to the pending count.
     */
    private void pouch(Player player, String outcome) {
        if (!available(player)) {
            return;
        }
        List<DialogButton> buttons = new ArrayList<>();
        // Read once so the claim button and the "outside" body line are decided from the same
        // state.
        boolean asleep = dreams.inDream(player.getUniqueId());
        // No claim button while the player is in a dream.
        if (!asleep) {
            buttons.add(button(player, "qol.claim", p -> {
                // Checked again at click time. If the player entered a dream after the render, the
                // screen is redrawn without claiming, and that redraw shows no claim button and
                // shows the outside line instead.
                if (dreams.inDream(p.getUniqueId())) {
                    pouch(p);
                    return;
                }
                // claimMessage turns the claim result into a text key. The key is passed as the
                // outcome and rendered as the first body line of the redrawn screen.
                pouch(p, DreamService.claimMessage(dreams.claim(p)));
            }));
        }
        buttons.add(button(player, "qol.realm", this::open));
        // Body order: the outcome (if any), then the pending count, then the outside notice (if
        // asleep).
        List<String> body = new ArrayList<>();
        if (outcome != null) {
            body.add(texts.plain(player, outcome));
        }
        body.add(texts.plain(player, "qol.pending", "count", dreams.pendingRewards(player)));
        if (asleep) {
            body.add(texts.plain(player, "qol.outside"));
        }
        show(player, "qol.pouch", body, buttons);
    }

    private void weekly(Player player) {
        // Checks the weekly toggle again but not hasKeep; the body lines come entirely from
        // weeklyLines.
        if (!available(player) || !config.dreamWeeklyEnabled()) {
            return;
        }
        List<DialogButton> buttons = new ArrayList<>();
        buttons.add(button(player, "qol.realm", this::open));
        show(player, "qol.weekly", dreams.weeklyLines(player), buttons);
    }

    /**
     * Companion management: invite buttons for players to share with, join buttons for
     * dreams to share, and a leave button.
     */
    private void companions(Player player) {
        if (!available(player) || !config.dreamCompanionsEnabled()) {
            return;
        }
        List<DialogButton> buttons = new ArrayList<>();
        // The false flag gives the names that receive invite buttons and the true flag gives the
        // names that receive join buttons. Each button captures its own name, which also fills the
        // "player" placeholder in the label.
        for (String name : dreams.companionNames(player, false)) {
            buttons.add(button(player, "qol.invite",
                    p -> dreams.invite(p, name), "player", name));
        }
        for (String name : dreams.companionNames(player, true)) {
            buttons.add(button(player, "qol.join",
                    p -> dreams.join(p, name), "player", name));
        }
        buttons.add(button(player, "commands.dream.sub.leave.name", p -> {
            // The companion toggle is read again at click time, so leaving does nothing once the
            // feature has been turned off after the render.
            if (config.dreamCompanionsEnabled()) {
                dreams.leaveShared(p);
            }
        }));
        buttons.add(button(player, "qol.realm", this::open));
        // The body lists the names from sharedWith for this player's UUID.
        show(player, "qol.companions", dreams.sharedWith(player.getUniqueId()), buttons);
    }

    /**
     * Extra values are passed on as placeholders for the label text. The dialog response is
     * ignored, and the availability check runs for the player who actually clicked.
     */
    private DialogButton button(Player player, String key, Consumer<Player> run, Object... extra) {
        return new DialogButton(texts.component(player, key, extra),
                (viewer, response) -> {
                    if (available(viewer)) {
                        run.accept(viewer);
                    }
                });
    }

    private void show(Player player, String title, List<String> lines, List<DialogButton> buttons) {
        // Each line is parsed as legacy section-sign formatted text into a component and shown as
        // a plain message with width 300.
        List<DialogBody> body = lines.stream()
                .map(line -> DialogBody.plainMessage(LegacyComponentSerializer.legacySection()
                        .deserialize(line), 300))
                .toList();
        // No inputs are used, and the close action does nothing. this::available is handed in so
        // the dialog can be checked against the same rule the buttons use.
        api.dialogs().open(plugin, player, new DialogRequest(
                texts.component(player, title), body, List.of(), buttons,
                this::available, () -> {},
                texts.text(player, "dialog.close"), 2));
    }
}
