// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.menu;

/** A category of the core's menu directory. */
public enum MenuCategory {
    CHARACTER;

    /** The group id that menu entries name. */
    public String group() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The core lang key prefix of this category; its title is langKey() + ".title". */
    public String langKey() {
        return "menu.category." + group();
    }
}
