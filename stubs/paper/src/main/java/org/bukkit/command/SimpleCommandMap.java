// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands by label: each registers as "label" and "prefix:label", plus its aliases (an alias or label already
 * taken keeps its first owner; the prefixed form always works).
 */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName(), command, false, prefix);
        // Aliases that fail to register stay in the command's alias list here; Bukkit removes
        // them, and gives the command its prefixed label when its own name is taken.
        for (String alias : command.getAliases()) register(alias, command, true, prefix);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String prefix) {
        label = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.putIfAbsent(prefix + ":" + label, command);
        if (isAlias && knownCommands.containsKey(label)) return false;
        // Unlike Bukkit, a command's own name never takes over a label held as another command's
        // alias, and an existing prefixed entry is never overwritten.
        return knownCommands.putIfAbsent(label, command) == null;
    }

    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] args = commandLine.split(" ");
        if (args.length == 0) return false;
        String sentCommandLabel = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(sentCommandLabel);
        if (target == null) return false;
        try {
            target.execute(sender, sentCommandLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    public Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Map<String, Command> getKnownCommands() { return knownCommands; }

    /** Without a space: matching labels as "/label"; after a space: the command's own completions. */
    public List<String> tabComplete(CommandSender sender, String cmdLine) throws IllegalArgumentException {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            String prefix = cmdLine.toLowerCase(Locale.ROOT);
            List<String> labels = new ArrayList<>();
            for (String label : knownCommands.keySet()) if (label.startsWith(prefix)) labels.add("/" + label);
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        Command target = getCommand(cmdLine.substring(0, space));
        if (target == null) return null;
        String[] args = cmdLine.substring(space + 1).split(" ", -1);
        try {
            return target.tabComplete(sender, cmdLine.substring(0, space).toLowerCase(Locale.ROOT), args);
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing tab-completer for '" + cmdLine + "' in " + target, ex);
        }
    }
}
