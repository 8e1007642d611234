// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

/** What a managed world forbids; each one cancels the matching Bukkit events inside the world. */
public enum Protection {
    EDITS, WEATHER, TIME_SKIP, HUNGER, PORTALS, ENTITY_INTERACT, ITEM_PICKUP
}
