// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.permissions;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final String description;
    private PermissionDefault defaultValue;

    public Permission(String name) { this(name, null, DEFAULT_PERMISSION); }

    public Permission(String name, PermissionDefault defaultValue) { this(name, null, defaultValue); }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public PermissionDefault getDefault() { return defaultValue; }

    public void setDefault(PermissionDefault value) { this.defaultValue = value; }
}
