// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.commands;

import java.util.List;

/** Tab completions for one argument; the registry filters them by the typed prefix. */
@FunctionalInterface
public interface Suggester {
    List<String> suggest(CommandContext ctx, String prefix);
}
