// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** An immutable command tree node: name, aliases, gates, arguments, executor and sub-commands. */
public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final String permission;
    final boolean playerOnly;
    final List<Arg> args;
    final Consumer<CommandContext> executor;
    final BooleanSupplier visibleWhen;
    final List<CommandSpec> subs;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        permission = b.permission;
        playerOnly = b.playerOnly;
        args = List.copyOf(b.args);
        executor = b.executor;
        visibleWhen = b.visibleWhen;
        subs = b.subs.stream().map(Builder::build).toList();
    }

    public static Builder command(String name) {
        return new Builder(name);
    }

    /** Read on every use, so a changing condition takes effect at once. */
    boolean visible() {
        return visibleWhen == null || visibleWhen.getAsBoolean();
    }

    boolean matches(String word) {
        if (name.equalsIgnoreCase(word)) return true;
        for (String alias : aliases) if (alias.equalsIgnoreCase(word)) return true;
        return false;
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private final List<Arg> args = new ArrayList<>();
        private final List<Builder> subs = new ArrayList<>();
        private String permission;
        private boolean playerOnly;
        private Consumer<CommandContext> executor;
        private BooleanSupplier visibleWhen;

        private Builder(String name) {
            this.name = name;
        }

        public Builder aliases(String... aliases) {
            this.aliases.addAll(List.of(aliases));
            return this;
        }

        /** The node's own permission; nodes without one inherit the nearest ancestor's. */
        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        public Builder arg(Arg arg) {
            args.add(arg);
            return this;
        }

        public Builder executes(Consumer<CommandContext> executor) {
            this.executor = executor;
            return this;
        }

        public Builder sub(String name, Consumer<Builder> configure) {
            Builder sub = new Builder(name);
            configure.accept(sub);
            subs.add(sub);
            return this;
        }

        public Builder visibleWhen(BooleanSupplier visibleWhen) {
            this.visibleWhen = visibleWhen;
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(this);
        }
    }
}
