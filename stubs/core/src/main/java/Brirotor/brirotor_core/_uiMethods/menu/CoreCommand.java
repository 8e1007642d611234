// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.menu;

import Brirotor.brirotor_core.BrirotorCore;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The core's one command, /core, with its subs, and the click tokens behind every button:
 * a button runs "/core click <token> [typed inputs...]". Screen tokens belong to one player and
 * expire when that player's screen is replaced; chat-action tokens are shared and kept (the 2000
 * newest) so that older chat messages stay clickable.
 */
public final class CoreCommand {
    private final BrirotorCore core;
    private final Map<String, BiConsumer<CommandSender, String[]>> subs = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, BiConsumer<Player, String[]>>> screens = new ConcurrentHashMap<>();
    private final Map<UUID, Long> generations = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<Player, String[]>> loose = Collections.synchronizedMap(
            new LinkedHashMap<>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BiConsumer<Player, String[]>> eldest) {
                    return size() > 2000;
                }
            });
    private final AtomicLong next = new AtomicLong();
    private volatile boolean closed;

    CoreCommand(BrirotorCore core) {
        this.core = core;
        Command command = new Command("core", "Brirotor core screens", "/core [sub]", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                run(sender, args);
                return true;
            }
        };
        Bukkit.getServer().getCommandMap().register("brirotor_core", command);
        sub("click", this::click);
    }

    /** Adds /core name ...; the handler gets the words after the sub's name. */
    public void sub(String name, BiConsumer<CommandSender, String[]> handler) {
        subs.put(name.toLowerCase(Locale.ROOT), handler);
    }

    /** Starts a new screen for the player: the buttons of the previous one expire. */
    public void newScreen(Player player) {
        screens.put(player.getUniqueId(), new ConcurrentHashMap<>());
        generations.merge(player.getUniqueId(), 1L, Long::sum);
    }

    /** Counts the player's screens, so a click can tell whether its handler opened another one. */
    public long generation(Player player) {
        return generations.getOrDefault(player.getUniqueId(), 0L);
    }

    /** A token of the player's current screen. */
    public String bind(Player player, BiConsumer<Player, String[]> action) {
        String token = Long.toString(next.incrementAndGet(), 36);
        screens.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>()).put(token, action);
        return token;
    }

    /** A shared token, usable by any player who received it. */
    public String bind(BiConsumer<Player, String[]> action) {
        String token = "c" + Long.toString(next.incrementAndGet(), 36);
        loose.put(token, action);
        return token;
    }

    /** After the core is disabled, /core only says so (the command map keeps the command). */
    void close() {
        closed = true;
        subs.clear();
        screens.clear();
        loose.clear();
    }

    private void run(CommandSender sender, String[] args) {
        if (closed) {
            sender.sendMessage("\u00a7cbrirotor_core is disabled.");
            return;
        }
        String name = args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT);
        BiConsumer<CommandSender, String[]> sub = subs.get(name);
        if (sub == null) {
            sender.sendMessage("\u00a77/core " + String.join(" | ", new TreeSet<>(subs.keySet())));
            return;
        }
        try {
            sub.accept(sender, args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "/core " + String.join(" ", args) + " failed", failure);
            sender.sendMessage("\u00a7cThat did not work: " + failure);
        }
    }

    private void click(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length == 0) {
            sender.sendMessage("\u00a7cUsage (players): /core click <token> [inputs...]");
            return;
        }
        Map<String, BiConsumer<Player, String[]>> screen = screens.get(player.getUniqueId());
        BiConsumer<Player, String[]> action = screen == null ? null : screen.get(args[0]);
        if (action == null) action = loose.get(args[0]);
        if (action == null) {
            player.sendMessage("\u00a7cThis button has expired.");
            return;
        }
        action.accept(player, Arrays.copyOfRange(args, 1, args.length));
    }
}
