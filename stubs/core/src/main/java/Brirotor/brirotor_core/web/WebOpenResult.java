// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

/** LINKED: a link was sent; FALLBACK: the fallback ran; FAILED: neither. */
public enum WebOpenResult {
    LINKED, FALLBACK, FAILED
}
