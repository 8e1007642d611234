package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.web.ClientElement;
import Brirotor.brirotor_core.web.ClientUi;
import Brirotor.brirotor_core.web.ClientUiInterface;
import Brirotor.brirotor_core.web.BrirotorClientReadyEvent;
import Brirotor.brirotor_core.web.BrirotorClientStateEvent;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.FatigueService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** HUD-Pushes für Müdigkeit: Erschöpfungs-Segmente, Schlafdefizit-Progress-Bar, Stufenwechsel-Toasts. */
public final class FatigueHud implements Listener {
    static final String FATIGUE = "fatigue";
    static final String DEBT = "debt";
    /** Separate Bar (eigenes Element-id) unter der Müdigkeit zeigt verbleibenden „Ausgeruht“-Effekt. */
    static final String RESTED = "rested";

    private final ClientUi ui;
    private final Messages texts;
    private final FatigueService fatigue;
    /**
     * This is the last pushed "value/debt/stage" signature per player. A missing entry forces the
     * next update to push.
     */
    private final Map<UUID, String> sent = new HashMap<>();
    /** Zuletzt gepushte Ablaufzeit je Spieler – separate Bar, eigenes Update-Gating. */
    private final Map<UUID, Long> restedSent = new HashMap<>();
    private final LongSupplier restedTotal;

    public FatigueHud(Plugin plugin, ClientUiInterface clientUi, Messages texts, FatigueService fatigue) {
        // The default total rested duration is 2,700,000 ms, i.e. 45 minutes.
        this(plugin, clientUi, texts, fatigue, () -> 2700000L);
    }

    public FatigueHud(Plugin plugin, ClientUiInterface clientUi, Messages texts,
                      FatigueService fatigue, LongSupplier restedTotal) {
        this.restedTotal = restedTotal;
        this.ui = clientUi.of(Objects.requireNonNull(plugin, "plugin"));
        this.texts = Objects.requireNonNull(texts, "texts");
        this.fatigue = Objects.requireNonNull(fatigue, "fatigue");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onReady(BrirotorClientReadyEvent event) {
        // Frische Session: zuletzt Gepushtes ist beim Client nicht mehr wahr – filtert nicht unterdrücken.
        sent.remove(event.getPlayer().getUniqueId());
        restedSent.remove(event.getPlayer().getUniqueId());
        update(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onState(BrirotorClientStateEvent event) {
        // Nur ein Wechsel der UI-Sichtbarkeit erfordert einen neuen Push – sonst nichts zu tun.
        if (!event.uiHiddenChanged()) {
            return;
        }
        // Only the fatigue signature is dropped here. The rested bar is still re-pushed whenever
        // ui.has reports it missing.
        sent.remove(event.getPlayer().getUniqueId());
        update(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        sent.remove(event.getPlayer().getUniqueId());
        restedSent.remove(event.getPlayer().getUniqueId());
    }

    /**
     * This calls update for every online player. The signature and expiry filters keep repeated
     * calls from re-pushing unchanged values.
     */
    public void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            update(player);
        }
    }

    /**
     * Bedingung, unter der der Client-HUD aktiv ist. Aus: update räumt alle Inhalte und leert die
     * Re-Push-Filter.
     */
    public void enabledWhen(BooleanSupplier enabled) {
        this.enabled = Objects.requireNonNull(enabled, "enabled");
    }

    /**
     * The default is enabled. It is initialised at construction even though it is declared after
     * the setter.
     */
    private BooleanSupplier enabled = () -> true;

    void update(Player player) {
        if (!enabled.getAsBoolean()) {
            // Nur räumen, wenn zuvor etwas gepusht wurde; beide Filter werden in jedem Fall geleert.
            if (sent.remove(player.getUniqueId()) != null | restedSent.remove(player.getUniqueId()) != null) {
                ui.remove(player, FATIGUE);
                ui.remove(player, DEBT);
                ui.remove(player, RESTED);
            }
            return;
        }
        // When ui.available(player, 4) fails, the signature is forgotten, so the full state is
        // pushed once it passes again.
        if (!ui.available(player, 4)) {
            sent.remove(player.getUniqueId());
            return;
        }
        PlayerFatigueState state = fatigue.state(player.getUniqueId()).orElse(null);
        // Without a state nothing is pushed and both filters stay as they are.
        if (state == null) {
            return;
        }

        // „Ausgeruht“: eigene kleine Bar mit verbleibender Zeit (eigenes Gating, da kein Müdigkeits-Wert).
        updateRested(player, state.restedUntilEpochMillis(), System.currentTimeMillis());

        // Rounding decides what counts as a change. 42.3 and 42.4 both give 42, so they produce
        // the same signature and no push.
        long value = Math.round(state.fatigue());
        long debt = Math.round(state.sleepDebt());
        InsomniaStage stage = state.insomniaStage();
        // Example: "42/17/TIRED". A change in any of the three parts forces a patch or put.
        String signature = value + "/" + debt + "/" + stage;
        // Unterdrücken nur, wenn die Signatur gleich ist und das Element beim Client noch steht.
        if (signature.equals(sent.get(player.getUniqueId())) && ui.has(player, FATIGUE)) {
            return;
        }
        // The signature is stored before pushing. If the put fails, ui.has(FATIGUE) is false on
        // the next update, so the check above does not suppress the retry.
        sent.put(player.getUniqueId(), signature);

        String fatigueLabel = texts.lang().plain(player, "hud.fatigue",
                "value", value,
                "stage", texts.stageName(player, stage));
        String debtLabel = texts.lang().plain(player, "hud.debt", "value", debt);

        // Erst nur Werte patchen; fehlt das Element, komplett neu setzen.
        if (!ui.patch(player, ClientElement.bar(FATIGUE).value(value).color(color(stage)).label(fatigueLabel))) {
            ui.put(player, fatigueBar(value, stage, fatigueLabel));
        }
        if (!ui.patch(player, ClientElement.bar(DEBT).value(debt).label(debtLabel))) {
            ui.put(player, debtBar(debt, debtLabel));
        }
    }

    /** „Ausgeruht“-Bar: der Client zählt herunter (countdown), der Server pusht nur bei neuer Ablaufzeit. */
    private void updateRested(Player player, long restedUntil, long now) {
        Long sentUntil = restedSent.get(player.getUniqueId());
        // This also covers restedUntil values that are zero or otherwise in the past. Removal only
        // happens if a bar was recorded as pushed.
        if (restedUntil <= now) {
            // Abgelaufen: zuvor gepushte Bar entfernen.
            if (sentUntil != null) {
                restedSent.remove(player.getUniqueId());
                ui.remove(player, RESTED);
            }
            return;
        }
        // sentUntil is checked for null before the Long is unboxed in the == comparison, so the
        // value is compared rather than the reference.
        if (sentUntil != null
                && sentUntil == restedUntil
                && ui.has(player, RESTED)) {
            return; // unverändert UND nachweislich noch beim Client – kein Puls-Rauschen, kein stilles Fehlen
        }
        // Scheitert der Push, nicht merken – sonst würde er nicht wiederholt.
        if (ui.put(player, restedBar(restedUntil - now, restedTotal.getAsLong(), texts.lang().plain(player, "hud.rested")))) {
            restedSent.put(player.getUniqueId(), restedUntil);
        } else {
            restedSent.remove(player.getUniqueId());
        }
    }

    /** Zeigt einen Toast zum Stufenwechsel. Liefert, ob er angezeigt wurde. */
    public boolean stageChanged(Player player, InsomniaStage stage, String messageKey) {
        // Returns false without showing anything when the HUD is disabled, ui.available(player, 8)
        // fails, or the UI is hidden.
        if (!enabled.getAsBoolean() || !ui.available(player, 8) || !ui.visible(player)) {
            return false;
        }
        boolean shown = ui.toast(player, stageToast(texts.stageName(player, stage),
                texts.lang().plain(player, messageKey), stage));
        if (shown) {
            // After a shown toast, the bar is updated at once with the new stage instead of
            // waiting for the next tick.
            update(player);
        }
        return shown;
    }

    /** Müdigkeits-Bar oben rechts, 0..100 in fünf Segmenten. */
    static ClientElement.Bar fatigueBar(double value, InsomniaStage stage, String label) {
        return ClientElement.bar(FATIGUE)
                .anchor(ClientElement.Anchor.TOP_RIGHT)
                .offset(4, 4)
                .order(20)
                .stack(true)
                .width(120)
                .height(9)
                .value(value)
                .max(100)
                .color(color(stage))
                .background("#B0200A33")
                .textColor("#FFFFFFFF")
                .label(label)
                .segments(5);
    }

    /** Schlafdefizit: 0..100, Bar direkt unter der Erschöpfungs-Bar. */
    static ClientElement.Bar debtBar(double value, String label) {
        // Vertical layout: the fatigue bar spans y 4..13 (offset 4, height 9) and this bar starts
        // at 15. order 21 places it after the fatigue bar's 20.
        return ClientElement.bar(DEBT)
                .anchor(ClientElement.Anchor.TOP_RIGHT)
                .offset(4, 15)
                .order(21)
                .stack(true)
                .width(120)
                .height(7)
                .value(value)
                .max(100)
                .color("#FF7E57C2")
                .background("#B0200A33")
                .textColor("#FFFFFFFF")
                .label(label);
    }

    /**
     * Bar „Ausgeruht“ mit `{time}`-Countdown: der Client zählt herunter. Die Gesamtdauer ist mindestens
     * die verbleibende Zeit.
     */
    static ClientElement.Bar restedBar(long remainingMs, long totalMs, String label) {
        // The offset of 24 places this bar below the debt bar, which spans y 15..22.
        return ClientElement.bar(RESTED)
                .anchor(ClientElement.Anchor.TOP_RIGHT)
                .offset(4, 24)
                .order(22)
                .stack(true)
                .width(120)
                .height(7)
                .countdown(remainingMs, Math.max(remainingMs, totalMs))
                .color("#FF55FF55")
                .background("#B0200A33")
                .textColor("#FFFFFFFF")
                .label(label + " {time}");
    }

    /** Stufenwechsel-Toast: Anlass bevor die persistente Bar die neue Stufe zeigt. */
    static ClientElement.Toast stageToast(String title, String text, InsomniaStage stage) {
        // This switch has no default, so a new InsomniaStage constant must be added here and in
        // color() or compilation fails.
        ClientElement.Toast.Style style = switch (stage) {
            case RESTED -> ClientElement.Toast.Style.SUCCESS;
            case TIRED -> ClientElement.Toast.Style.INFO;
            case EXHAUSTED -> ClientElement.Toast.Style.WARNING;
            case OVERMUEDET, SLEEP_DEPRIVATION -> ClientElement.Toast.Style.ERROR;
        };
        return ClientElement.toast(ClientElement.Text.of(title, color(stage)).bold())
                .text(text)
                .icon(ClientElement.Icon.item("minecraft:red_bed"))
                .style(style)
                .duration(6000);
    }

    /** Stufenfarben als `#AARRGGBB`. */
    static String color(InsomniaStage stage) {
        return switch (stage) {
            case RESTED -> "#FF55FF55";
            case TIRED -> "#FFFFFF55";
            case EXHAUSTED -> "#FFFFAA00";
            case OVERMUEDET -> "#FFFF5555";
            case SLEEP_DEPRIVATION -> "#FFAA0000";
        };
    }
}
