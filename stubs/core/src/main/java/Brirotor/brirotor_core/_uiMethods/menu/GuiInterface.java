// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.menu;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core.lang.LangService;
import Brirotor.brirotor_core.panel.PanelRegistry;
import Brirotor.brirotor_core.playermenu.PlayerMenuInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The core menu directory (home: categories, settings, config editor; a category: its plugin
 * entries), the panel and player-menu registries, and the /core command with its subs:
 * menu [key], settings [section], config [plugin file section], playermenu <player>, click.
 */
public final class GuiInterface {
    private static final int PAGE = 9;
    private final BrirotorCore core;
    private final CoreCommand command;
    private final PanelRegistry panels;
    private final PlayerMenuInterface playerMenu;
    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    private record Entry(String key, String id, String titleRef, Material icon, Predicate<Player> visible,
                         Consumer<Player> open, String group, String descriptionRef) { }

    private record Item(Component label, Component hover, Consumer<Player> open) { }

    public GuiInterface(BrirotorCore core) {
        this.core = core;
        this.command = new CoreCommand(core);
        this.panels = new PanelRegistry(core);
        this.playerMenu = new PlayerMenuInterface(core);
        command.sub("menu", (sender, args) -> {
            Player player = player(sender);
            if (player == null) return;
            if (args.length == 0) {
                openDirectory(player, 0);
            } else if (!open(player, args[0])) {
                player.sendMessage("\u00a7cNo such menu here: " + args[0]);
            }
        });
        command.sub("settings", (sender, args) -> {
            Player player = player(sender);
            if (player == null) return;
            if (args.length == 0) {
                core.api().settings().list(player);
            } else if (!core.api().settings().openSection(player, args[0])) {
                player.sendMessage("\u00a7cThat settings section is not available to you.");
            }
        });
        command.sub("config", (sender, args) -> {
            Player player = player(sender);
            if (player != null) core.api().settings().config().open(player, args);
        });
        command.sub("playermenu", (sender, args) -> {
            Player player = player(sender);
            if (player == null) return;
            Player target = args.length == 0 ? null : Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                player.sendMessage("\u00a7cUsage: /core playermenu <online player>");
            } else {
                playerMenu.open(player, target);
            }
        });
    }

    /** The /core command, for other parts of the core (click tokens, more subs). */
    public CoreCommand command() {
        return command;
    }

    public PanelRegistry panels() {
        return panels;
    }

    public PlayerMenuInterface playerMenu() {
        return playerMenu;
    }

    /** Adds (or replaces) the plugin's entry in a directory category. */
    public void registerMenu(Plugin plugin, String id, String titleRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String descriptionRef) {
        String key = plugin.getName().toLowerCase(Locale.ROOT) + ":" + id;
        entries.removeIf(entry -> entry.key().equals(key));
        entries.add(new Entry(key, id, titleRef, icon, visible, open, group, descriptionRef));
    }

    /** Home: the categories with entries for this player, then settings and the config editor. */
    public void openDirectory(Player player, int page) {
        List<Item> items = new ArrayList<>();
        for (MenuCategory category : MenuCategory.values()) {
            if (entries.stream().anyMatch(entry -> entry.group().equals(category.group()) && visible(entry, player))) {
                items.add(new Item(core.api().lang().core().translatable(category.langKey() + ".title"), null,
                        p -> openDirectory(p, 0, category.group())));
            }
        }
        items.add(new Item(core.api().lang().core().translatable("menu.settings-button"), null,
                p -> core.api().settings().list(p)));
        if (core.api().settings().config().allowed(player)) {
            items.add(new Item(Component.text("Config editor"), null, p -> core.api().settings().config().open(p, new String[0])));
        }
        show(player, core.api().lang().core().translatable("menu.home"), items, page, at -> p -> openDirectory(p, at), null);
    }

    /** One category: the entries this player may see, nine to a page. */
    public void openDirectory(Player player, int page, String group) {
        LangService lang = core.api().lang();
        List<Item> items = new ArrayList<>();
        for (Entry entry : entries) {
            if (!entry.group().equals(group) || !visible(entry, player)) continue;
            items.add(new Item(Screen.legacy(lang.resolve(entry.titleRef(), player)),
                    entry.descriptionRef() == null ? null : Screen.legacy(lang.resolve(entry.descriptionRef(), player)),
                    p -> {
                        if (visible(entry, p)) entry.open().accept(p);
                    }));
        }
        Component title = Component.text(group);
        for (MenuCategory category : MenuCategory.values()) {
            if (category.group().equals(group)) title = lang.core().translatable(category.langKey() + ".title");
        }
        show(player, title, items, page, at -> p -> openDirectory(p, at, group),
                new Item(Component.text("\u2190 ").append(lang.core().translatable("menu.home")), null, p -> openDirectory(p, 0)));
    }

    /** Opens an entry by its key "plugin:id", or by its id alone when the namespace differs. */
    public boolean open(Player player, String key) {
        String wanted = key.toLowerCase(Locale.ROOT);
        String id = wanted.substring(wanted.indexOf(':') + 1);
        Entry found = entries.stream().filter(entry -> entry.key().equals(wanted)).findFirst()
                .orElse(entries.stream().filter(entry -> entry.id().equalsIgnoreCase(id)).findFirst().orElse(null));
        if (found == null || !visible(found, player)) return false;
        found.open().accept(player);
        return true;
    }

    /** Called by the hub on disable. */
    public void shutdown() {
        command.close();
    }

    private void show(Player player, Component title, List<Item> items, int page, IntFunction<Consumer<Player>> turn, Item back) {
        int pages = Math.max(1, (items.size() + PAGE - 1) / PAGE);
        int at = Math.clamp(page, 0, pages - 1);
        Screen screen = new Screen(command, player, title);
        if (items.isEmpty()) screen.line(Component.text("Nothing here yet.", NamedTextColor.GRAY));
        for (Item item : items.subList(at * PAGE, Math.min(items.size(), at * PAGE + PAGE))) {
            screen.line(screen.button(item.label(), item.hover(), (p, words) -> item.open().accept(p)));
        }
        List<Component> nav = new ArrayList<>();
        if (at > 0) nav.add(screen.button(Component.text("\u00ab " + at + "/" + pages), null, (p, words) -> turn.apply(at - 1).accept(p)));
        if (at + 1 < pages) nav.add(screen.button(Component.text((at + 2) + "/" + pages + " \u00bb"), null, (p, words) -> turn.apply(at + 1).accept(p)));
        if (back != null) nav.add(screen.button(back.label(), null, (p, words) -> back.open().accept(p)));
        screen.row(nav, 4).send();
    }

    private boolean visible(Entry entry, Player player) {
        try {
            return entry.visible() == null || entry.visible().test(player);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    private static Player player(CommandSender sender) {
        if (sender instanceof Player player) return player;
        sender.sendMessage("\u00a7cOnly players can open core screens.");
        return null;
    }
}
