/*
 * Routes player commands to a DreamService, which holds all the dream logic and state. onCommand
 * accepts only players and hands the registered command name to run, which dispatches dream, wake
 * and dreamloot. The other methods each forward one call to the matching service method.
 */
package at.brirotor.insomnia.command;

import Brirotor.brirotor_core.worlds.ExitReason;

import at.brirotor.insomnia.dream.DreamService;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DreamCommand implements CommandExecutor, TabCompleter {

    private final DreamService dreams;

    public DreamCommand(final DreamService dreams) {
        this.dreams = dreams;
    }

    List<String> questActions(final Player player) {
        return dreams.questActions(player);
    }

    List<String> companionNames(final Player player, final boolean joining) {
        return dreams.companionNames(player, joining);
    }

    public void quest(final Player player, final String action) {
        dreams.quest(player, action);
    }

    public void invite(final Player player, final String name) {
        dreams.invite(player, name);
    }

    public void join(final Player player, final String name) {
        dreams.join(player, name);
    }

    public void leave(final Player player) {
        dreams.leaveShared(player);
    }

    public void retry(final Player player) {
        dreams.retryWave(player);
    }

    public void weekly(final Player player) {
        dreams.weekly(player);
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command,
                             final String label, final String[] args) {
        // Non-player senders get a message and true, so Bukkit prints no usage text.
        if (sender instanceof Player player) {
            // Passing getName rather than label lets any alias of a command reach the same case.
            return run(player, command.getName());
        }
        sender.sendMessage("Only players can use this command.");
        return true;
    }

    public boolean run(final Player player, final String name) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "dream" -> dreams.enter(player);
            // COMMAND marks this exit as player-requested.
            case "wake" -> dreams.wake(player, ExitReason.COMMAND);
            case "dreamloot" -> dreams.claim(player);
            default -> {
                // Returning false makes Bukkit show the command's usage message.
                return false;
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command,
                                      final String alias, final String[] args) {
        // Every tab completion yields an empty immutable list, so no suggestions appear.
        return List.of();
    }
}
