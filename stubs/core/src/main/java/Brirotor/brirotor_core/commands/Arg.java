// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.commands;

/** One positional argument of a command node: a single word, optionally a player name. */
public final class Arg {
    final String name;
    final boolean playerName;
    final boolean optional;
    final Suggester suggester;

    private Arg(String name, boolean playerName, boolean optional, Suggester suggester) {
        this.name = name;
        this.playerName = playerName;
        this.optional = optional;
        this.suggester = suggester;
    }

    public static Arg word(String name) {
        return new Arg(name, false, false, null);
    }

    /** A word that completes to online player names. */
    public static Arg playerName(String name) {
        return new Arg(name, true, false, null);
    }

    public Arg optional() {
        return new Arg(name, playerName, true, suggester);
    }

    public Arg suggests(Suggester suggester) {
        return new Arg(name, playerName, optional, suggester);
    }
}
