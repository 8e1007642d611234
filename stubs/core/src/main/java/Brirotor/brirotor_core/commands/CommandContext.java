// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.commands;

import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** What an executor or suggester sees of one use of a command. */
public final class CommandContext {
    private final CommandRegistry.Root root;
    private final CommandSender sender;
    private final String label;
    private final List<CommandSpec> path;
    private final Map<String, String> values;

    CommandContext(CommandRegistry.Root root, CommandSender sender, String label, List<CommandSpec> path,
            Map<String, String> values) {
        this.root = root;
        this.sender = sender;
        this.label = label;
        this.path = path;
        this.values = values;
    }

    /** The sender as a player, or null for the console. */
    public Player player() {
        return sender instanceof Player player ? player : null;
    }

    /** The typed value of an argument, null when an optional one was left out. */
    public Object get(String argName) {
        return values.get(argName);
    }

    /** The option that raw names, either literally or by its lang value; null when none does. */
    public String keyword(String raw, String... options) {
        if (raw == null) return null;
        for (String option : options) {
            if (option.equalsIgnoreCase(raw)) return option;
            String local = root.value(sender, option);
            if (local != null && local.equalsIgnoreCase(raw)) return option;
        }
        return null;
    }

    /** The lang value of a keyword (commands.<root>.values.<keyword>), or the keyword itself. */
    public String valueName(String value) {
        String local = root.value(sender, value);
        return local == null ? value : local;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The root name or alias that was typed. */
    public String label() {
        return label;
    }

    /** The usage text of the node being run, e.g. "/insomnia admin setfatigue [player] [value]". */
    public String usage() {
        return root.usage(sender, label, path);
    }
}
