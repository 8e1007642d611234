// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Who has a permission nobody set explicitly. */
public enum PermissionDefault {
    TRUE("true"), OP("op", "isop", "operator", "isoperator", "admin", "isadmin");

    private static final Map<String, PermissionDefault> LOOKUP = new HashMap<>();
    private final String[] names;

    PermissionDefault(String... names) { this.names = names; }

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case OP -> op;
        };
    }

    /** Accepts "true", "op", "operator" and the like; null when unknown. */
    public static PermissionDefault getByName(String name) {
        return LOOKUP.get(name.toLowerCase(Locale.ENGLISH).replaceAll("[\\s_]", ""));
    }

    static {
        for (PermissionDefault value : values()) for (String name : value.names) LOOKUP.put(name, value);
    }
}
