// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.settings;

/** How config editor changes take effect. */
public final class SettingPolicy {
    private SettingPolicy() {
    }

    /** RESTART: a change to that path is saved and reloaded but only fully applies after a restart. */
    public enum Activation { RESTART }
}
