/*
 * Adds a fatigue entry to the core player menu: visibleWhen feeds config toggles, the viewer's
 * permission, overview availability and whether the target's state is loaded into visible(...),
 * icon builds a stage-tinted bed with either a detailed or a plain name and lore, and clicks open
 * the target's overview only for viewers the overview accepts. Overview availability serves both
 * as the admin flag for visibility and as the switch to the detailed icon.
 */
package at.brirotor.insomnia.ui;

import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.playermenu.PlayerMenu;
import Brirotor.brirotor_core.playermenu.PlayerMenuEntry;
import Brirotor.brirotor_core.playermenu.PlayerMenuInterface;

import at.brirotor.insomnia.api.InsomniaStage;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.model.PlayerFatigueState;
import at.brirotor.insomnia.service.FatigueService;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Core player-menu entry showing a player's fatigue stage. Icons use a bed
 * tinted by stage, gated by the stage-visibility toggle; overview viewers
 * see fatigue and debt values and can open the player's overview.
 */
final class FatiguePlayerMenu {

    static final String ID = "fatigue";

    private FatiguePlayerMenu() { }

    /** Pure visibility — admins always, other viewers with `insomnia.use` when the stage is shown. */
    static boolean visible(boolean enabled, boolean showStage, boolean viewerUses,
                           boolean viewerAdmin, boolean targetLoaded) {
        // A disabled menu or an unloaded target hides the entry even from admins.
        if (!enabled || !targetLoaded) {
            return false;
        }
        return viewerAdmin || (showStage && viewerUses);
    }

    static void register(Plugin plugin, PlayerMenuInterface playerMenu, InsomniaConfig config,
                         Lang lang, FatigueService fatigue, FatigueOverview overview) {
        playerMenu.register(plugin, PlayerMenuEntry.builder(ID)
                .priority(220)
                .visibleWhen((viewer, target) -> visible(
                        config.playerMenuEnabled(), config.playerMenuShowsStage(),
                        viewer.hasPermission("insomnia.use"), overview.available(viewer),
                        fatigue.state(target.getUniqueId()).isPresent()))
                .icon((viewer, target) -> icon(lang, fatigue, viewer, target, overview))
                .onClick((viewer, target, click) -> {
                    if (overview.available(viewer)) {
                        overview.openPlayer(viewer, target.getUniqueId());
                    }
                    // KEEP is returned whether or not the overview opened, so a click without
                    // overview access has no other effect.
                    return PlayerMenu.Result.KEEP;
                })
                .build());
    }

    private static ItemStack icon(Lang lang, FatigueService fatigue, Player viewer, Player target,
                                  FatigueOverview overview) {
        PlayerFatigueState state = fatigue.state(target.getUniqueId()).orElse(null);
        // Returns null when the target's state is absent at icon time, even though visibility
        // already checked it.
        if (state == null) {
            return null;
        }
        InsomniaStage stage = state.insomniaStage();
        // Message keys use the lowercased constant name, e.g. SLEEP_DEPRIVATION becomes
        // "stage_name.sleep_deprivation".
        String stageName = lang.plain(viewer, "stage_name." + stage.name().toLowerCase(Locale.ROOT));
        ItemStack item = new ItemStack(material(stage));
        if (overview.available(viewer)) {
            lang.name(item, viewer, "player_menu.admin_name", "player", target.getName());
            // Overview viewers get the player name plus stage, fatigue and debt values formatted
            // by FatigueOverview.fmt.
            return lang.lore(item, viewer, "player_menu.admin_lore",
                    "stage", stageName,
                    "fatigue", FatigueOverview.fmt(state.fatigue()),
                    "debt", FatigueOverview.fmt(state.sleepDebt()));
        }
        lang.name(item, viewer, "player_menu.name", "player", target.getName(), "stage", stageName);
        // Other viewers get a stage-specific lore key and no numeric values.
        return lang.lore(item, viewer, "player_menu.lore." + stage.name().toLowerCase(Locale.ROOT));
    }

    /** Bed tint per stage, from lime (rested) to black (sleep deprivation). */
    static Material material(InsomniaStage stage) {
        // Switch expression over the enum with no default, so a new stage constant stops this from
        // compiling until it gets a bed color.
        return switch (stage) {
            case RESTED -> Material.LIME_BED;
            case TIRED -> Material.YELLOW_BED;
            case EXHAUSTED -> Material.ORANGE_BED;
            case OVERMUEDET -> Material.RED_BED;
            case SLEEP_DEPRIVATION -> Material.BLACK_BED;
        };
    }
}
