/*
 * Builds the command trees. An "insomnia" root's subcommands all funnel into
 * InsomniaCommand.execute as a flat list of string arguments. The "dream", "wake" and "dreamloot"
 * roots call DreamCommand methods directly. With a config, subcommands get visibility predicates
 * tied to its feature flags; without one, everything is always visible.
 */
package at.brirotor.insomnia.command;

import Brirotor.brirotor_core.commands.Arg;
import Brirotor.brirotor_core.commands.CommandContext;
import Brirotor.brirotor_core.commands.CommandSpec;
import Brirotor.brirotor_core.commands.Suggester;

import at.brirotor.insomnia.config.InsomniaConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class InsomniaCommands {

    private InsomniaCommands() {
    }

    /**
     * Passing null for the config makes hide skip every visibleWhen hook, so no feature flag hides
     * anything.
     */
    public static List<CommandSpec> specs(InsomniaCommand c, DreamCommand d) {
        return specs(c, d, null);
    }

    public static List<CommandSpec> specs(InsomniaCommand c, DreamCommand d, InsomniaConfig config) {
        // The admin subcommands are chained inside the "admin" lambda, so each sends "admin" and
        // its own name ahead of its arguments. "admin" itself and "reload" carry no visibility
        // predicate, so they stay listed when admin tools are off. The returned list always holds
        // four roots.
        return List.of(CommandSpec.command("insomnia").aliases("vinsomnia").permission("insomnia.use")
                .executes(ctx -> run(ctx, c)).sub("menu", s -> hide(s, config, InsomniaConfig::menuEnabled).executes(ctx -> run(ctx, c, "menu")))
                .sub("status", s -> hide(s, config, InsomniaConfig::menuEnabled).playerOnly().executes(ctx -> run(ctx, c, "status")))
                .sub("history", s -> hide(s, config, InsomniaConfig::menuEnabled).playerOnly().arg(Arg.word("page").optional()
                        .suggests((ctx, prefix) -> c.pages(ctx.player(), false)))
                        .executes(ctx -> run(ctx, c, "history", (String) ctx.get("page"))))
                .sub("triggers", s -> hide(s, config, InsomniaConfig::menuEnabled).playerOnly().arg(Arg.word("page").optional()
                        .suggests((ctx, prefix) -> c.pages(ctx.player(), true)))
                        .executes(ctx -> run(ctx, c, "triggers", (String) ctx.get("page"))))
                        .sub("admin", s -> s.permission("insomnia.admin").executes(ctx -> run(ctx, c, "admin"))
                        .sub("get", a -> target(hide(a, config, InsomniaConfig::adminToolsEnabled), c, "get"))
                        .sub("setfatigue", a -> valued(hide(a, config, InsomniaConfig::adminToolsEnabled), c, "setfatigue", (ctx, prefix) -> List.of("0", "25", "50", "75", "100", "+10", "-10")))
                        .sub("setdebt", a -> valued(hide(a, config, InsomniaConfig::adminToolsEnabled), c, "setdebt", (ctx, prefix) -> List.of("0", "25", "50", "75", "100", "+10", "-10")))
                        .sub("sleep", a -> target(hide(a, config, InsomniaConfig::adminToolsEnabled), c, "sleep"))
                        .sub("effect", a -> valued(hide(a, config, InsomniaConfig::adminToolsEnabled), c, "effect", (ctx, prefix) -> c.effectNames()))
                        .sub("spawnmob", a -> valued(hide(a, config, InsomniaConfig::adminToolsEnabled), c, "spawnmob", (ctx, prefix) -> c.mobTiers()))
                        .sub("reload", a -> a.executes(ctx -> run(ctx, c, "admin", "reload")))
                        .sub("overview", a -> hide(a, config, InsomniaConfig::adminToolsEnabled).arg(Arg.word("page").optional()
                                .suggests((ctx, prefix) -> c.overviewPages()))
                                .arg(Arg.playerName("filter").optional())
                                .executes(ctx -> run(ctx, c, "admin", "overview", (String) ctx.get("page"), (String) ctx.get("filter"))))
                        .sub("preflight", a -> hide(a, config, InsomniaConfig::adminToolsEnabled)
                                .executes(ctx -> run(ctx, c, "admin", "preflight")))).build(),
                dream("dream", d, config), dream("wake", d, config), dream("dreamloot", d, config));
    }

    /**
     * The flag is read inside the supplier each time visibility is checked, not once at build
     * time, so whatever the config reports at that moment decides.
     */
    private static CommandSpec.Builder hide(CommandSpec.Builder sub, InsomniaConfig config,
            Predicate<InsomniaConfig> on) {
        return config == null ? sub : sub.visibleWhen(() -> on.test(config));
    }

    /**
     * Returns six flags in a fixed order: menu, admin tools, dream, quests, companions, weekly.
     * List equality is element-wise, so two snapshots are equal exactly when every flag matches.
     */
    public static List<Boolean> visibility(InsomniaConfig config) {
        return List.of(config.menuEnabled(), config.adminToolsEnabled(), config.dreamEnabled(),
                config.dreamQuestsEnabled(), config.dreamCompanionsEnabled(), config.dreamWeeklyEnabled());
    }

    /**
     * All three roots share the dreamEnabled gate, the insomnia.dream permission and the
     * player-only rule; d.run receives the root name, the only thing that differs between them.
     */
    private static CommandSpec dream(String name, DreamCommand d, InsomniaConfig config) {
        CommandSpec.Builder command = hide(CommandSpec.command(name), config, InsomniaConfig::dreamEnabled).permission("insomnia.dream")
                .playerOnly().executes(ctx -> d.run(ctx.player(), name));
        // Only "dream" gets subcommands. An omitted quest action passes null; otherwise
        // ctx.keyword matches the input against the listed actions, and if that yields null the
        // raw text is passed on unchanged.
        if (name.equals("dream")) command.sub("quest", s -> hide(s, config, InsomniaConfig::dreamQuestsEnabled).permission("insomnia.dream.quest").arg(Arg.word("action").optional()
                .suggests((ctx, prefix) -> d.questActions(ctx.player()).stream().map(ctx::valueName).toList()))
                .executes(ctx -> { String raw = (String) ctx.get("action"); String action = raw == null ? null : ctx.keyword(raw, "status", "start", "pause", "mercy", "courage", "restore", "master"); d.quest(ctx.player(), action == null ? raw : action); }));
        // Unlike its siblings, "retry" has no visibility predicate of its own.
        if (name.equals("dream")) command.sub("invite", s -> hide(s, config, InsomniaConfig::dreamCompanionsEnabled).arg(Arg.word("player")
                .suggests((ctx, prefix) -> d.companionNames(ctx.player(), false))).executes(ctx -> d.invite(ctx.player(), (String) ctx.get("player"))))
                .sub("join", s -> hide(s, config, InsomniaConfig::dreamCompanionsEnabled).arg(Arg.word("player").optional()
                        .suggests((ctx, prefix) -> d.companionNames(ctx.player(), true))).executes(ctx -> d.join(ctx.player(), (String) ctx.get("player"))))
                .sub("leave", s -> hide(s, config, InsomniaConfig::dreamCompanionsEnabled).executes(ctx -> d.leave(ctx.player())))
                .sub("retry", s -> s.executes(ctx -> d.retry(ctx.player())))
                .sub("weekly", s -> hide(s, config, InsomniaConfig::dreamWeeklyEnabled).executes(ctx -> d.weekly(ctx.player())));
        return command.build();
    }

    /**
     * Example: "admin get Steve" yields the arguments admin, get, Steve; with no name, run drops
     * the null and execute sees admin, get.
     */
    private static void target(CommandSpec.Builder a, InsomniaCommand c, String sub) {
        a.arg(Arg.playerName("player").optional()).executes(ctx -> run(ctx, c, "admin", sub, (String) ctx.get("player")));
    }

    /**
     * Because run drops whichever optional is null, execute receives two to four arguments. For
     * example, a missing player with value "+10" arrives as admin, setfatigue, +10.
     */
    private static void valued(CommandSpec.Builder a, InsomniaCommand c, String sub, Suggester values) {
        a.arg(Arg.playerName("player").optional()).arg(Arg.word("value").optional().suggests(values))
                .executes(ctx -> run(ctx, c, "admin", sub, (String) ctx.get("player"), (String) ctx.get("value")));
    }

    /**
     * Null parts are filtered out so execute never sees null slots; a false return sends the
     * builder's usage text to the sender.
     */
    private static void run(CommandContext ctx, InsomniaCommand c, String... parts) {
        List<String> args = new ArrayList<>();
        for (String part : parts) if (part != null) args.add(part);
        if (!c.execute(ctx.sender(), ctx.label(), args.toArray(String[]::new))) ctx.sender().sendMessage(ctx.usage());
    }
}
