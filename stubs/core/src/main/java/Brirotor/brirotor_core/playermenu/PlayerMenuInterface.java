// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.playermenu;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core._uiMethods.menu.CoreCommand;
import Brirotor.brirotor_core._uiMethods.menu.Screen;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The player menu ("/core playermenu <player>"): the entries visible for (viewer, target), each
 * drawn as a button named after its item with the item's lore under it. A click checks
 * visibility again; KEEP shows the menu again unless the click opened another screen.
 */
public final class PlayerMenuInterface {
    private final BrirotorCore core;
    private final Map<String, PlayerMenuEntry> entries = new ConcurrentHashMap<>();

    public PlayerMenuInterface(BrirotorCore core) {
        this.core = core;
    }

    public void register(org.bukkit.plugin.Plugin plugin, PlayerMenuEntry entry) {
        entries.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + entry.id, entry);
    }

    /** Shows the menu of target to viewer. */
    public void open(Player viewer, Player target) {
        CoreCommand command = core.api().gui().command();
        Screen screen = new Screen(command, viewer, Component.text(target.getName()));
        UUID targetId = target.getUniqueId();
        List<PlayerMenuEntry> sorted = entries.values().stream()
                .sorted(Comparator.comparingInt((PlayerMenuEntry entry) -> entry.priority).thenComparing(entry -> entry.id)).toList();
        int shown = 0;
        for (PlayerMenuEntry entry : sorted) {
            ItemStack icon = entry.visibleWhen.test(viewer, target) ? entry.icon.apply(viewer, target) : null;
            if (icon == null) continue;
            shown++;
            ItemMeta meta = icon.getItemMeta();
            Component name = meta != null && meta.hasDisplayName() ? meta.displayName()
                    : Component.text(icon.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '));
            List<Component> lore = meta == null || meta.lore() == null ? List.of() : meta.lore();
            screen.line(screen.button(name, null,
                    (clicker, words) -> {
                        Player now = Bukkit.getPlayer(targetId);
                        if (now == null || !entry.visibleWhen.test(clicker, now)) {
                            clicker.sendMessage("\u00a7cThis entry is no longer available.");
                            return;
                        }
                        long before = command.generation(clicker);
                        PlayerMenu.Result result = entry.onClick == null ? PlayerMenu.Result.KEEP
                                : entry.onClick.onClick(clicker, now, PlayerMenu.Click.LEFT);
                        if (result == PlayerMenu.Result.KEEP && command.generation(clicker) == before) open(clicker, now);
                    }));
            for (Component line : lore) screen.line(Component.text("   ").append(line.colorIfAbsent(NamedTextColor.GRAY)));
        }
        if (shown == 0) screen.line(Component.text("Nothing to show for this player.", NamedTextColor.GRAY));
        screen.send();
    }
}
