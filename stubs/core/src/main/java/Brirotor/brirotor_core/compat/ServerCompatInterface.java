// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.compat;

import org.bukkit.attribute.Attribute;

/** What the running server offers. */
public final class ServerCompatInterface {
    private final boolean dialogs = present("io.papermc.paper.dialog.Dialog");

    ServerCompatInterface() {}

    /** Whether the server has Paper's native dialog API (the stand-in server has none). */
    public boolean hasDialogs() {
        return dialogs;
    }

    /** The attribute under its current or its older name. */
    public Attribute attribute(String name, String altName) {
        return CompatInterface.constant(Attribute.class, name, altName);
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, ServerCompatInterface.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
