// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import java.util.function.Function;

/** A GET route of a web module, answered with JSON, limited to rateLimit requests a minute per player. */
public final class WebRoute {
    final String path;
    final Function<WebRequest, WebResponse> handler;
    final int rateLimit;

    private WebRoute(Builder b) {
        path = b.path;
        handler = b.handler;
        rateLimit = b.rateLimit;
    }

    public static Builder get(String path, Function<WebRequest, WebResponse> handler) {
        return new Builder(path.startsWith("/") ? path : "/" + path, handler);
    }

    public static final class Builder {
        private final String path;
        private final Function<WebRequest, WebResponse> handler;
        private int rateLimit;

        private Builder(String path, Function<WebRequest, WebResponse> handler) {
            this.path = path;
            this.handler = handler;
        }

        /** Requests a minute per player; 0 = unlimited. */
        public Builder rateLimit(int perMinute) { rateLimit = Math.max(0, perMinute); return this; }
        public WebRoute build() { return new WebRoute(this); }
    }
}
