// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.panel;

/** What a panel click handler reports. */
public final class Result {
    private static final Result OK = new Result();

    private Result() {
    }

    public static Result ok() {
        return OK;
    }
}
