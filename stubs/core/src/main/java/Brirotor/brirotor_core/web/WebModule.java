// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** A plugin's web page: title, permission, a snapshot for opening pages and JSON routes. */
public final class WebModule {
    final String id, titleRef, descriptionRef, permission;
    final Function<WebRequest, Map<String, ?>> snapshot;
    final Map<String, WebRoute> routes;

    private WebModule(Builder b) {
        id = b.id;
        titleRef = b.titleRef;
        descriptionRef = b.descriptionRef;
        permission = b.permission;
        snapshot = b.snapshot;
        routes = Map.copyOf(b.routes);
    }

    public static Builder builder(String id, String titleRef) {
        return new Builder(id, titleRef);
    }

    public static final class Builder {
        private final String id, titleRef;
        private String descriptionRef, permission;
        private Function<WebRequest, Map<String, ?>> snapshot = r -> Map.of();
        private final Map<String, WebRoute> routes = new LinkedHashMap<>();

        private Builder(String id, String titleRef) {
            this.id = id;
            this.titleRef = titleRef;
        }

        public Builder description(String ref) { descriptionRef = ref; return this; }
        public Builder permission(String node) { permission = node; return this; }
        public Builder snapshot(Function<WebRequest, Map<String, ?>> full) { snapshot = full; return this; }
        public Builder route(WebRoute route) { routes.put(route.path, route); return this; }
        public WebModule build() { return new WebModule(this); }
    }
}
