// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.visual;

/** A block position in the view's world. */
public record BlockPosition(int x, int y, int z) {}
