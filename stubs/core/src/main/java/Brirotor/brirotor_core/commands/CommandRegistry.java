// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.commands;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core.lang.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Turns CommandSpec trees into server commands. A node's own permission decides for it; nodes
 * without one inherit the nearest ancestor's. playerOnly is inherited too. Hidden nodes
 * (visibleWhen false) act as if absent, checked on every use.
 */
public class CommandRegistry {
    private final BrirotorCore core;
    private final List<Root> roots = new ArrayList<>();

    public CommandRegistry(BrirotorCore core) {
        this.core = core;
    }

    /** Registers (or replaces) one root command of the plugin; the Lang localises keywords and usage. */
    public void register(Plugin plugin, Lang lang, CommandSpec spec) {
        for (Root old : List.copyOf(roots)) {
            if (old.spec.name.equalsIgnoreCase(spec.name)) {
                unregister(old);
                roots.remove(old);
            }
        }
        Root root = new Root(plugin, lang, spec);
        roots.add(root);
        apply(root);
    }

    /** Registers visible roots, removes hidden ones or those of disabled plugins, resends command lists. */
    public void refresh() {
        for (Root root : List.copyOf(roots)) {
            if (!root.plugin.isEnabled()) {
                unregister(root);
                roots.remove(root);
            } else {
                apply(root);
            }
        }
        for (Player player : Bukkit.getOnlinePlayers()) player.updateCommands();
    }

    public void shutdown() {
        for (Root root : roots) unregister(root);
        roots.clear();
    }

    private void apply(Root root) {
        boolean visible = root.spec.visible();
        if (visible && !root.registered) {
            map().register(root.plugin.getName().toLowerCase(Locale.ROOT), root.command);
            root.registered = true;
        } else if (!visible && root.registered) {
            unregister(root);
        }
    }

    private void unregister(Root root) {
        if (!root.registered) return;
        map().getKnownCommands().values().removeIf(command -> command == root.command);
        root.registered = false;
    }

    private static CommandMap map() {
        return Bukkit.getServer().getCommandMap();
    }

    /** A core lang text for the viewer, or the fallback when the core lang lacks the key. */
    public static String coreText(BrirotorCore core, CommandSender viewer, String key, String fallback,
            Object... placeholders) {
        try {
            Lang lang = core.api().lang().core();
            String text = lang == null ? null : lang.text(viewer, key, placeholders);
            if (text != null && !text.isBlank() && !text.equals(key)) return text;
        } catch (RuntimeException ignored) {
            // fall back below
        }
        return fallback;
    }

    /** A lang value, or null when the key is missing (echoed) or blank. */
    static String langValue(Lang lang, CommandSender viewer, String key) {
        if (lang == null) return null;
        try {
            String value = lang.plain(viewer, key);
            return value == null || value.isBlank() || value.equals(key) ? null : value;
        } catch (RuntimeException missing) {
            return null;
        }
    }

    private static boolean permitted(CommandSender sender, List<CommandSpec> path) {
        String permission = null;
        for (CommandSpec node : path) if (node.permission != null) permission = node.permission;
        return permission == null || sender.hasPermission(permission);
    }

    private static boolean playerOnly(List<CommandSpec> path) {
        return path.stream().anyMatch(node -> node.playerOnly);
    }

    /** Follows visible sub-commands along the first words; returns the path from the root. */
    private static List<CommandSpec> walk(CommandSpec root, String[] args, int limit) {
        List<CommandSpec> path = new ArrayList<>(List.of(root));
        for (int i = 0; i < limit; i++) {
            CommandSpec next = null;
            for (CommandSpec sub : path.getLast().subs) if (sub.visible() && sub.matches(args[i])) next = sub;
            if (next == null) break;
            path.add(next);
        }
        return path;
    }

    final class Root {
        final Plugin plugin;
        final Lang lang;
        final CommandSpec spec;
        final Command command;
        boolean registered;

        Root(Plugin plugin, Lang lang, CommandSpec spec) {
            this.plugin = plugin;
            this.lang = lang;
            this.spec = spec;
            CommandSender console = Bukkit.getConsoleSender();
            String description = langValue(lang, console, "commands." + spec.name + ".description");
            this.command = new Command(spec.name, description == null ? "" : description,
                    line(console, spec.name, List.of(spec)), spec.aliases) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    dispatch(sender, label, args);
                    return true;
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    return complete(sender, args);
                }
            };
        }

        boolean present() {
            return plugin.isEnabled() && spec.visible();
        }

        String value(CommandSender viewer, String keyword) {
            return langValue(lang, viewer, "commands." + spec.name + ".values." + keyword);
        }

        void dispatch(CommandSender sender, String label, String[] args) {
            if (!present()) {
                sender.sendMessage(coreText(core, sender, "command.unknown",
                        "Unknown command. Type \"/help\" for help."));
                return;
            }
            List<CommandSpec> path = walk(spec, args, args.length);
            if (!permitted(sender, path)) {
                sender.sendMessage(coreText(core, sender, "command.no-permission",
                        "§cYou do not have permission to use this command."));
                return;
            }
            if (playerOnly(path) && !(sender instanceof Player)) {
                sender.sendMessage(coreText(core, sender, "command.player-only",
                        "§cOnly players can use this command."));
                return;
            }
            CommandSpec node = path.getLast();
            String[] rest = Arrays.copyOfRange(args, path.size() - 1, args.length);
            Map<String, String> values = new HashMap<>();
            CommandContext ctx = new CommandContext(this, sender, label, path, values);
            long required = node.args.stream().filter(arg -> !arg.optional).count();
            if (node.executor == null || rest.length < required || rest.length > node.args.size()) {
                sender.sendMessage(ctx.usage());
                return;
            }
            for (int i = 0; i < rest.length; i++) values.put(node.args.get(i).name, rest[i]);
            node.executor.accept(ctx);
        }

        List<String> complete(CommandSender sender, String[] args) {
            if (!present() || args.length == 0) return List.of();
            List<CommandSpec> path = walk(spec, args, args.length - 1);
            if (playerOnly(path) && !(sender instanceof Player)) return List.of();
            CommandSpec node = path.getLast();
            int index = args.length - path.size();
            String prefix = args[args.length - 1];
            List<String> options = new ArrayList<>();
            if (index == 0) {
                for (CommandSpec sub : node.subs) {
                    List<CommandSpec> subPath = new ArrayList<>(path);
                    subPath.add(sub);
                    if (sub.visible() && permitted(sender, subPath)) options.add(sub.name);
                }
            }
            if (index < node.args.size() && permitted(sender, path)) {
                Arg arg = node.args.get(index);
                Map<String, String> values = new HashMap<>();
                for (int i = 0; i < index; i++) values.put(node.args.get(i).name, args[path.size() - 1 + i]);
                if (arg.suggester != null) {
                    List<String> suggested = arg.suggester.suggest(new CommandContext(this, sender, spec.name, path, values), prefix);
                    if (suggested != null) options.addAll(suggested);
                } else if (arg.playerName) {
                    for (Player player : Bukkit.getOnlinePlayers()) options.add(player.getName());
                }
            }
            String lower = prefix.toLowerCase(Locale.ROOT);
            return options.stream().filter(o -> o != null && o.toLowerCase(Locale.ROOT).startsWith(lower)).distinct().toList();
        }

        String usage(CommandSender sender, String label, List<CommandSpec> path) {
            String line = line(sender, label, path);
            String text = coreText(core, sender, "command.usage", "§cUsage: " + line, "usage", line);
            String description = path.size() == 1 ? langValue(lang, sender, "commands." + spec.name + ".description") : null;
            return description == null ? text : text + "\n§7" + description;
        }

        /** "/label sub [optional] <required>", listing the sender's visible sub-commands of the node. */
        private String line(CommandSender sender, String label, List<CommandSpec> path) {
            StringBuilder line = new StringBuilder("/").append(label);
            for (int i = 1; i < path.size(); i++) line.append(' ').append(path.get(i).name);
            CommandSpec node = path.getLast();
            List<String> subs = new ArrayList<>();
            for (CommandSpec sub : node.subs) {
                List<CommandSpec> subPath = new ArrayList<>(path);
                subPath.add(sub);
                if (sub.visible() && permitted(sender, subPath)) subs.add(sub.name);
            }
            if (!subs.isEmpty()) {
                String alternatives = String.join("|", subs);
                line.append(' ').append(node.executor != null ? "[" + alternatives + "]" : "<" + alternatives + ">");
            }
            for (Arg arg : node.args) line.append(' ').append(arg.optional ? "[" + arg.name + "]" : "<" + arg.name + ">");
            return line.toString();
        }
    }
}
