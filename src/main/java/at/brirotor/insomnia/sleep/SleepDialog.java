/*
 * Handles a player getting into bed and offers choices for how to spend the rest. Each accepted
 * bed entry is deferred by one tick. It then goes to a night flow, which covers accelerated sleep,
 * full rest, a dream or getting up, or to a nap flow, which covers a dream or getting up.
 * Per-player preferences come through prefs(), which reads and writes the host settings store
 * declared in registerSettings. The saved mode decides the route: AUTO acts on the saved choice,
 * CHAT sends clickable chat buttons, and ASK opens a dialog, falling back to chat. Every button
 * ends in choose, fullRest or getUp, which drive the accelerator, fatigue and dream services.
 */
package at.brirotor.insomnia.sleep;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.settings.SettingsSection;
import Brirotor.brirotor_core.compat.dialog.DialogInput;
import Brirotor.brirotor_core.compat.dialog.DialogRequest;
import Brirotor.brirotor_core.compat.dialog.DialogResponseView;
import Brirotor.brirotor_core.compat.dialog.SingleOptionDialogInput;

import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.dream.DreamService;
import at.brirotor.insomnia.service.FatigueService;
import at.brirotor.insomnia.service.SleepDebtReminderService;
import at.brirotor.insomnia.ui.Messages;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.plugin.Plugin;

/**
 * Asks a player how to spend their night at the bed and, separately, whether
 * a nap may become a dream. Both choices share the dialog transport (falling
 * back to chat buttons when the client or server cannot render a dialog) and
 * the same "remember my choice" preference.
 */
public final class SleepDialog implements Listener {
    /** Settings section id of the sleep preferences. */
    public static final String SECTION = "sleep";

    private final Plugin plugin;
    private final API api;
    private final InsomniaConfig config;
    private final Messages texts;
    private final SleepAccelerator accelerator;
    /**
     * Can be null. dreamReady checks it first, so dream buttons, the dream line and the automatic
     * dream are only reached when a service exists.
     */
    private final DreamService dreams;
    private final FatigueService fatigue;

    /**
     * @param dreams the dream service, or {@code null} when dreams are disabled.
     */
    public SleepDialog(Plugin plugin, API api, InsomniaConfig config, Messages texts, SleepAccelerator accelerator,
                       DreamService dreams, FatigueService fatigue) {
        this.plugin = plugin;
        this.api = api;
        this.config = config;
        this.texts = texts;
        this.accelerator = accelerator;
        this.dreams = dreams;
        this.fatigue = fatigue;
    }

    /** The host-wide settings key assigned to this plugin's sleep section. */
    public static String settingsKey(Plugin plugin) {
        // Lower-cased with the root locale so the key does not depend on the server locale; for
        // example, a plugin named "Insomnia" gives "insomnia:sleep". The chat settings link uses
        // it to open this section.
        return plugin.getName().toLowerCase(Locale.ROOT) + ':' + SECTION;
    }

    /** Registers the player settings section with the host. */
    public void registerSettings() {
        // LinkedHashMap keeps insertion order, so the mode options appear in enum declaration
        // order, each labelled by a text key built from the mode id.
        java.util.LinkedHashMap<String, String> modes = new java.util.LinkedHashMap<>();
        for (SleepPreferences.Mode mode : SleepPreferences.Mode.values()) {
            modes.put(mode.id(), texts.ref("sleep_choice.settings.mode_" + mode.id()));
        }
        // Same ordered map for the saved choices, in the order of SleepPreferences.CHOICES.
        java.util.LinkedHashMap<String, String> choices = new java.util.LinkedHashMap<>();
        for (String choice : SleepPreferences.CHOICES) {
            choices.put(choice, texts.ref("sleep_choice.settings.choice_" + choice));
        }
        // Declares each key with its default: mode ASK, choice "morning", and a custom hour from 0
        // to 23 in steps of 1 defaulting to 7. The toggles default to true except calm visuals,
        // which defaults to false. Volume runs 0 to 100 in steps of 5 and defaults to 100.
        // CALM_VISUALS is declared further down, which Java allows for a static constant.
        api.settings().register(plugin, SettingsSection.player(SECTION,
                texts.ref("sleep_choice.settings.title"), texts.ref("sleep_choice.settings.description"),
                java.util.List.of(
                        api.settings().prefs().choice(plugin, SleepPreferences.MODE,
                                texts.ref("sleep_choice.settings.mode"),
                                texts.ref("sleep_choice.settings.mode_desc"), modes, SleepPreferences.Mode.ASK.id()),
                        api.settings().prefs().choice(plugin, SleepPreferences.CHOICE,
                                texts.ref("sleep_choice.settings.choice"),
                                texts.ref("sleep_choice.settings.choice_desc"), choices, SleepPreferences.DEFAULT_CHOICE),
                        api.settings().prefs().number(plugin, SleepPreferences.CUSTOM_HOUR,
                                texts.ref("sleep_choice.settings.hour"),
                                texts.ref("sleep_choice.settings.hour_desc"), 0.0, 23.0, 1.0, SleepPreferences.DEFAULT_CUSTOM_HOUR),
                        api.settings().prefs().toggle(plugin, SleepDebtReminderService.PREFERENCE,
                                texts.ref("debt_reminder.preference"),
                                texts.ref("debt_reminder.preference_desc"), true),
                        api.settings().prefs().toggle(plugin, "dream_invites",
                                texts.ref("invite_pref"), texts.ref("invite_desc"), true),
                        api.settings().prefs().toggle(plugin, "sleep_updates",
                                texts.ref("wake_bar"), texts.ref("wake_bar_desc"), true),
                        api.settings().prefs().number(plugin, "hallucination_volume",
                                texts.ref("personal_volume"), texts.ref("personal_volume_desc"), 0.0, 100.0, 5.0, 100.0),
                        api.settings().prefs().toggle(plugin, CALM_VISUALS,
                                texts.ref("calm_visuals.preference"),
                                texts.ref("calm_visuals.preference_desc"), false))));
    }

    /** Accessibility preference key. */
    public static final String CALM_VISUALS = "calm_visuals";

    /** The preference helper bound to the player's settings. */
    SleepPreferences prefs(Player player) {
        // Builds a fresh helper on every call whose Store forwards each read and write to the host
        // settings for this player. Nothing is cached here, so each call sees the current values.
        return new SleepPreferences(new SleepPreferences.Store() {
            @Override
            public String text(String key, String fallback) {
                return api.settings().prefs().text(plugin, player, key, fallback);
            }

            @Override
            public void setText(String key, String value) {
                api.settings().prefs().setText(plugin, player, key, value);
            }

            @Override
            public double number(String key, double fallback) {
                return api.settings().prefs().number(plugin, player, key, fallback);
            }

            @Override
            public void setNumber(String key, double value) {
                api.settings().prefs().setNumber(plugin, player, key, value);
            }
        });
    }

    /**
     * Reacts to a bed interaction. {@link PlayerBedEnterEvent.BedEnterResult#OK}
     * means the night is now, so the acceleration dialog opens; during the day
     * a bed still works as a nap and may offer the dream prompt. The prompt is
     * deferred by a tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedEnter(PlayerBedEnterEvent event) {
        // Restoring the resting bed after a dream is not a fresh night.
        if (dreams != null && dreams.restoringBed(event.getPlayer().getUniqueId())) return;
        // OK is a normal night bed entry. NOT_POSSIBLE_NOW is the daytime refusal, kept as a nap
        // candidate. Every other result returns at the next check.
        boolean night = event.getBedEnterResult() == PlayerBedEnterEvent.BedEnterResult.OK;
        boolean maybeNap = event.getBedEnterResult() == PlayerBedEnterEvent.BedEnterResult.NOT_POSSIBLE_NOW;
        if (!night && !maybeNap) return;
        java.util.UUID uuid = event.getPlayer().getUniqueId();
        // Runs on the next tick rather than inside the event. The player is looked up again by
        // UUID because they may have quit in between, and isSleeping filters out an entry that did
        // not lead to sleep.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player == null || !player.isSleeping()) return;
            // Napping wins even over a night entry. Apart from that, only a night entry reaches
            // night(), so a daytime entry without a nap does nothing.
            if (dreams != null && dreams.napping(uuid)) {
                nap(player);
            } else if (night) {
                night(player);
            }
        });
    }

    /** Opens the night dialog: the acceleration choice, and the dream prompt when dreams are possible now. */
    void night(Player player) {
        SleepPreferences prefs = prefs(player);
        SleepPreferences.Choice saved = prefs.choice();

        // The saved choice is applied to the accelerator straight away, before any dialog and even
        // when dialogs are disabled. A saved dream choice uses target tick 0.
        boolean faster = accelerator.active(player.getWorld());
        if (faster) {
            accelerator.sleepUntil(player, saved.dream() ? 0 : clockOf(saved));
        }
        // With dialogs disabled, the acceleration above is the only effect of a night in bed.
        if (!config.sleepDialogEnabled()) return;

        switch (prefs.mode()) {
            case AUTO -> {
                if (saved.dream() && dreamReady(player)) {
                    dreams.enter(player, false);
                    return;
                }
                // A frozen clock has no meaningful morning, so the player rests until recovered.
                if (accelerator.clockFrozen(player.getWorld())) {
                    fullRest(player);
                    api.compat().platform().sendMessage(player, texts.chat(player, "frozen_clock"));
                    return;
                }
                // Reports the wake time the accelerator settled on. Without acceleration or a
                // target, the shown time is WakeTimes.clock(0).
                api.compat().platform().sendMessage(player, texts.chat(player, "sleep_choice.auto",
                        "time", wakeClock(player, faster)));
            }
            // CHAT always uses chat buttons, whether or not the client could show a dialog.
            case CHAT -> chat(player, false);
            case ASK -> {
                if (DialogSupport.supported(api.compat().server(), player)) {
                    dialog(player);
                } else {
                    chat(player, false);
                }
            }
        }
    }

    /** Opens the nap dialog when dreaming during the day is enabled and possible. */
    void nap(Player player) {
        // All three conditions must hold; dreamReady also requires a non-null dream service, so
        // the dreams calls below cannot reach null.
        if (!config.sleepDialogEnabled() || !config.sleepDialogDayNaps() || !dreamReady(player)) return;
        SleepPreferences prefs = prefs(player);
        switch (prefs.mode()) {
            case AUTO -> {
                // In AUTO mode a saved non-dream choice does nothing during a nap, because a nap
                // has no acceleration.
                if (prefs.choice().dream()) dreams.enter(player, false);
            }
            case CHAT -> chat(player, true);
            case ASK -> {
                if (DialogSupport.supported(api.compat().server(), player)) {
                    napDialog(player);
                } else {
                    chat(player, true);
                }
            }
        }
    }

    private String wakeClock(Player player, boolean faster) {
        // A target is only asked for when acceleration is active; otherwise it stays empty and the
        // clock falls back to tick 0.
        java.util.OptionalLong target = faster ? accelerator.target(player.getUniqueId())
                : java.util.OptionalLong.empty();
        return WakeTimes.clock(target.isPresent() ? target.getAsLong() : 0);
    }

    private int clockOf(SleepPreferences.Choice choice) {
        // A custom choice uses its own hour, converted by WakeTimes.clockTicks with zero minutes.
        if (choice.custom()) {
            return WakeTimes.clockTicks(choice.customHour(), 0);
        }
        int preset = config.sleepPreset(choice.id());
        // For example, a preset configured as -1 gives tick 0. visiblePresets hides negative
        // presets from the buttons, but a saved choice can still name one and arrives here.
        return Math.max(0, preset); // Negative presets clamp to tick 0.
    }

    /** Whether this player can dream right now, given permission, settings and fatigue. */
    private boolean dreamReady(Player player) {
        // The checks short-circuit in order, so the null check protects every later call on
        // dreams. The fatigue comparison is inclusive: admission fatigue 50 with a minimum of 50
        // passes, while 49.9 does not.
        return dreams != null
                && dreams.enabled()
                && player.hasPermission("insomnia.dream")
                && player.getGameMode() == GameMode.SURVIVAL
                && fatigue.ready(player.getUniqueId())
                && fatigue.admissionFatigue(player.getUniqueId()) >= config.dreamMinimumFatigue()
                // While in bed, the bed itself must also allow a dream.
                && (!player.isSleeping()
                    || dreams.canOfferDream(player, player.getBedLocation().getBlock()));
    }

    private net.kyori.adventure.text.Component line(Player player, String key, Object... placeholders) {
        return texts.component(player, key, placeholders);
    }

    private java.util.List<String> visiblePresets() {
        java.util.List<String> visible = new java.util.ArrayList<>();
        for (String preset : SleepPreferences.PRESETS) {
            if (config.sleepPreset(preset) >= 0) visible.add(preset);
        }
        return visible;
    }

    private void dialog(Player player) {
        boolean faster = accelerator.active(player.getWorld());
        SleepPreferences prefs = prefs(player);

        java.util.List<net.kyori.adventure.text.Component> body = new java.util.ArrayList<>();
        // Body order: current world time, then the acceleration state, then the optional dream
        // line.
        body.add(line(player, "sleep_choice.now", "time",
                WakeTimes.clock(player.getWorld().getFullTime())));
        // A frozen clock takes precedence over the faster or unaccelerated message.
        body.add(line(player, accelerator.clockFrozen(player.getWorld())
                ? "frozen_clock" : faster ? "sleep_choice.faster" : "sleep_choice.no_acceleration"));
        dreamLine(player).ifPresent(body::add);

        java.util.List<DialogInput> inputs = new java.util.ArrayList<>();
        java.util.List<Brirotor.brirotor_core.compat.dialog.DialogButton> buttons = new java.util.ArrayList<>();
        // Only accelerated worlds get per-preset wake times. Without acceleration there is one
        // plain sleep button, stored as the "morning" choice.
        if (faster) {
            for (String preset : visiblePresets()) {
                // Each preset Choice carries the player's current custom hour as well, so every
                // Choice built here has both fields set.
                SleepPreferences.Choice choice = new SleepPreferences.Choice(preset, prefs.customHour());
                buttons.add(new Brirotor.brirotor_core.compat.dialog.DialogButton(
                        line(player, "sleep_choice.button." + preset, "time",
                                WakeTimes.clock(config.sleepPreset(preset))),
                        (p, response) -> choose(p, choice, remember(response))));
            }
            if (config.sleepDialogCustomTime()) {
                // The hour picker goes into inputs before the remember toggle; the custom button
                // reads it back through hour().
                inputs.add(hourPicker(player, prefs.customHour()));
                buttons.add(new Brirotor.brirotor_core.compat.dialog.DialogButton(
                        line(player, "sleep_choice.button.custom"),
                        (p, response) -> choose(p, new SleepPreferences.Choice(SleepPreferences.CUSTOM, hour(response, prefs.customHour())), remember(response))));
            }
        } else {
            buttons.add(new Brirotor.brirotor_core.compat.dialog.DialogButton(line(player, "sleep_choice.button.sleep"),
                    (p, response) -> choose(p, new SleepPreferences.Choice("morning", prefs.customHour()),
                            remember(response))));
        }
        // Full rest is always offered at night and shows the remaining recovery seconds from the
        // fatigue service.
        buttons.add(new Brirotor.brirotor_core.compat.dialog.DialogButton(
                line(player, "rest_until_full", "seconds",
                        fatigue.remainingRecoverySeconds(player.getUniqueId())),
                (p, response) -> fullRest(p)));
        // The dream button is decided once, when the dialog opens; choose checks only that the
        // player is still asleep.
        if (dreamReady(player)) {
            buttons.add(new Brirotor.brirotor_core.compat.dialog.DialogButton(
                    line(player, "sleep_choice.button.dream"),
                    (p, response) -> choose(p, new SleepPreferences.Choice(SleepPreferences.DREAM, prefs.customHour()),
                            remember(response))));
        }
        buttons.add(new Brirotor.brirotor_core.compat.dialog.DialogButton(
                line(player, "sleep_choice.button.get_up"), (p, response) -> getUp(p)));
        // Unchecked by default, so a choice is remembered only when the player ticks it.
        inputs.add(DialogInput.bool("remember", line(player, "sleep_choice.remember"))
                .initial(false).build());

        api.dialogs().open(plugin, player, new DialogRequest(
                line(player, "sleep_choice.title"),
                body.stream().map(c -> Brirotor.brirotor_core.compat.dialog.DialogBody.plainMessage(c, 300))
                        .toList(),
                inputs,
                buttons,
                // The dialog stays valid only while the player is online and in bed.
                p -> p.isOnline() && p.isSleeping(),
                () -> { }, texts.text(player, "sleep_choice.keep_sleeping"), 2));
    }

    /**
     * The nap version offers only dreaming or getting up, since a nap has no acceleration. nap()
     * has already checked dreamReady before this opens.
     */
    private void napDialog(Player player) {
        java.util.List<net.kyori.adventure.text.Component> body = java.util.List.of(
                line(player, "sleep_choice.nap_now", "time",
                        WakeTimes.clock(player.getWorld().getFullTime())));
        SleepPreferences prefs = prefs(player);
        java.util.List<Brirotor.brirotor_core.compat.dialog.DialogButton> buttons = java.util.List.of(
                new Brirotor.brirotor_core.compat.dialog.DialogButton(
                        line(player, "sleep_choice.button.dream"),
                        (p, response) -> choose(p,
                                new SleepPreferences.Choice(SleepPreferences.DREAM, prefs.customHour()), remember(response))),
                new Brirotor.brirotor_core.compat.dialog.DialogButton(
                        line(player, "sleep_choice.button.get_up"), (p, response) -> getUp(p)));
        // Uses the same remember input, validity test and layout values as the night dialog, with
        // nap texts.
        api.dialogs().open(plugin, player, new DialogRequest(
                line(player, "sleep_choice.nap_title"),
                body.stream().map(c -> Brirotor.brirotor_core.compat.dialog.DialogBody.plainMessage(c, 300))
                        .toList(),
                java.util.List.of(DialogInput.bool("remember",
                        line(player, "sleep_choice.remember")).initial(false).build()),
                buttons,
                p -> p.isOnline() && p.isSleeping(),
                () -> { }, texts.text(player, "sleep_choice.keep_napping"), 2));
    }

    private java.util.Optional<net.kyori.adventure.text.Component> dreamLine(Player player) {
        // Without a service, the permission or fatigue readiness, no dream line is shown at all.
        if (dreams == null || !dreams.enabled() || !player.hasPermission("insomnia.dream")
                || !fatigue.ready(player.getUniqueId())) {
            return java.util.Optional.empty();
        }
        // Rounded for display; for example, admission fatigue 37.6 shows as 38.
        long current = Math.round(fatigue.admissionFatigue(player.getUniqueId()));
        if (dreamReady(player)) {
            return java.util.Optional.of(line(player, "sleep_choice.dream_ready",
                    "fatigue", current));
        }
        // When dreaming is possible in principle but dreamReady fails, the line shows the rounded
        // minimum next to the current value.
        return java.util.Optional.of(line(player, "sleep_choice.dream_not_tired",
                "min", Math.round(config.dreamMinimumFatigue()), "fatigue", current));
    }

    /** Twenty-four options from 06:00 around to 05:00, so the wake-up hour is freely choosable. */
    private DialogInput hourPicker(Player player, int selected) {
        java.util.List<SingleOptionDialogInput.OptionEntry> entries =
                new java.util.ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // The list starts at 06:00 and wraps: i = 0 gives 6, i = 17 gives 23, i = 18 gives 0
            // and i = 23 gives 5. Each option id is the hour as a plain number, which hour()
            // parses back.
            int hour = (6 + i) % 24;
            entries.add(SingleOptionDialogInput.OptionEntry.create(
                    Integer.toString(hour),
                    net.kyori.adventure.text.Component.text(
                            String.format(Locale.ROOT, "%02d:00", hour)),
                    hour == selected));
        }
        return DialogInput.singleOption("hour", line(player, "sleep_choice.hour_label"), entries).build();
    }

    private static int hour(DialogResponseView response, int fallback) {
        // A null response and a missing "hour" value both fall back.
        String value = response == null ? null : response.getText("hour");
        if (value == null) return fallback;
        try {
            // Clamped to 0 to 23, so "25" gives 23 and "-3" gives 0; text that is not a number
            // returns the fallback.
            return Math.max(0, Math.min(23, Integer.parseInt(value.trim())));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean remember(DialogResponseView response) {
        Boolean value = response == null ? null : response.getBoolean("remember");
        // A missing response or a missing value counts as not remembered.
        return Boolean.TRUE.equals(value);
    }

    void choose(Player player, SleepPreferences.Choice choice, boolean remember) {
        // Buttons can be clicked after the player has left bed, so a stale click does nothing.
        if (!player.isSleeping()) return;
        // The remember flag is passed on with the choice.
        prefs(player).remember(choice, remember);
        if (remember) {
            api.compat().platform().sendMessage(player, texts.chat(player, "sleep_choice.remembered"));
        }
        if (choice.dream()) {
            dreams.enter(player);
        } else if (player.isSleeping()
                && (dreams == null || !dreams.napping(player.getUniqueId()))) {
            // Clears any pending wake from an earlier full rest, which would otherwise end this
            // sleep at the wrong time.
            fatigue.cancelRecoveryWake(player.getUniqueId());
            // The accelerator's returned target is what the confirmation message reports; when it
            // is empty, the generic sleeping message is sent instead.
            java.util.OptionalLong target = accelerator.sleepUntil(player, clockOf(choice));
            // A frozen clock has no morning, so the player rests until recovered instead.
            if (accelerator.clockFrozen(player.getWorld())) {
                fullRest(player);
                api.compat().platform().sendMessage(player, texts.chat(player, "frozen_clock"));
            } else if (target.isPresent()) {
                api.compat().platform().sendMessage(player, texts.chat(player, "sleep_choice.sleeping_until",
                        "time", WakeTimes.clock(target.getAsLong())));
            } else {
                api.compat().platform().sendMessage(player, texts.chat(player, "sleep_choice.sleeping"));
            }
        }
    }

    /** Rests until fatigue has recovered. */
    private void fullRest(Player player) {
        // A pending acceleration wake would otherwise cut the requested rest short.
        accelerator.forget(player.getUniqueId());
        // The fatigue service then decides when the player is rested enough.
        fatigue.wakeWhenRested(player);
    }

    /** Abandons an ongoing rest. */
    private void getUp(Player player) {
        // The acceleration wake is dropped first so it cannot act on a player who is already up.
        accelerator.forget(player.getUniqueId());
        if (player.isSleeping()) {
            // Wakes the player with Bukkit's setSpawnLocation flag set to false.
            player.wakeup(false);
        }
    }

    /** Chat fallback: the same buttons as clickable chat links, with a hover hint. */
    private void chat(Player player, boolean napping) {
        // A fresh chat prompt always starts with remember unchecked.
        chat(player, napping, false);
    }

    private void chat(Player player, boolean napping, boolean remember) {
        // The chat path can be reached again by the remember toggle; a player who has left bed
        // gets no new message.
        if (!player.isSleeping()) return;
        String hover = texts.text(player, "sleep_choice.chat_hover");
        net.kyori.adventure.text.Component message = api.message().chat().text(texts.chat(player,
                napping ? "sleep_choice.chat_nap" : "sleep_choice.chat_night",
                "time", WakeTimes.clock(player.getWorld().getFullTime())));
        // Read once and captured by each button below, so the buttons keep the hour from when the
        // message was sent.
        int hour = prefs(player).customHour();
        if (!napping) {
            if (accelerator.active(player.getWorld())) {
                // Same visible presets as the dialog, each labelled with its configured wake time.
                for (String preset : visiblePresets()) {
                    SleepPreferences.Choice choice = new SleepPreferences.Choice(preset, hour);
                    message = message.append(net.kyori.adventure.text.Component.space()).append(
                            api.message().chat().button(texts.text(player, "sleep_choice.chat_button",
                                            "label", texts.plain(player, "sleep_choice.button." + preset,
                                                    "time", WakeTimes.clock(config.sleepPreset(preset)))),
                                    hover, p -> choose(p, choice, remember)));
                }
                if (config.sleepDialogCustomTime()) {
                    message = message.append(net.kyori.adventure.text.Component.space()).append(
                            api.message().chat().button(texts.text(player, "sleep_choice.button.custom"),
                                    hover, p -> chatHours(p, remember)));
                }
            } else {
                message = message.append(net.kyori.adventure.text.Component.space()).append(
                        api.message().chat().button(texts.text(player, "sleep_choice.chat_button",
                                        "label", texts.plain(player, "sleep_choice.button.sleep")),
                                hover, p -> choose(p, new SleepPreferences.Choice("morning", hour), remember)));
            }
        }
        // Full rest is offered only at night, matching the nap dialog, which has no rest button.
        if (!napping) {
            message = message.append(net.kyori.adventure.text.Component.space()).append(
                    api.message().chat().button(texts.text(player, "rest_until_full",
                            "seconds", fatigue.remainingRecoverySeconds(player.getUniqueId())),
                            hover, this::fullRest));
        }
        if (dreamReady(player)) {
            message = message.append(net.kyori.adventure.text.Component.space()).append(
                    api.message().chat().button(texts.text(player, "sleep_choice.chat_button",
                                    "label", texts.plain(player, "sleep_choice.button.dream")),
                            hover, p -> choose(p, new SleepPreferences.Choice(SleepPreferences.DREAM, hour), remember)));
        }
        message = message.append(net.kyori.adventure.text.Component.space()).append(
                api.message().chat().button(texts.text(player, "sleep_choice.chat_button",
                                "label", texts.plain(player, "sleep_choice.button.get_up")),
                        hover, this::getUp));
        // Chat has no checkbox state. Clicking sends a whole new message with the flag flipped,
        // and each button captures remember when it is built, so buttons in an older message keep
        // the old value.
        message = message.append(net.kyori.adventure.text.Component.space()).append(
                api.message().chat().button((remember ? "[✓] " : "[ ] ")
                                + texts.plain(player, "sleep_choice.remember"),
                        hover, p -> chat(p, napping, !remember)));
        // Links to this plugin's sleep settings section through settingsKey.
        message = message.append(net.kyori.adventure.text.Component.space()).append(
                api.message().chat().settings(texts.text(player, "sleep_choice.chat_settings"),
                        settingsKey(plugin)));
        api.compat().platform().sendMessage(player, message);
    }

    private void chatHours(Player player, boolean remember) {
        // Runs later from a click, so sleep, acceleration and the custom-time setting are all
        // checked again.
        if (!player.isSleeping() || !accelerator.active(player.getWorld()) || !config.sleepDialogCustomTime()) return;
        net.kyori.adventure.text.Component hours = line(player, "sleep_choice.hour_label");
        for (int i = 0; i < 24; i++) {
            // Same wrap-around order as hourPicker, from 06:00 through 05:00.
            int hour = (6 + i) % 24;
            hours = hours.append(net.kyori.adventure.text.Component.space()).append(
                    api.message().chat().button(String.format(Locale.ROOT, "%02d:00", hour),
                            texts.text(player, "sleep_choice.chat_hover"), p -> {
                                // Checked once more when the hour is clicked, since any condition
                                // may have changed after the list was sent.
                                if (p.isSleeping() && config.sleepDialogCustomTime() && accelerator.active(p.getWorld())) {
                                    choose(p, new SleepPreferences.Choice(SleepPreferences.CUSTOM, hour), remember);
                                }
                            }));
        }
        api.compat().platform().sendMessage(player, hours);
    }
}
