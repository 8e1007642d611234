// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/** A route's answer: a JSON body. */
public final class WebResponse {
    final JsonElement body;

    private WebResponse(JsonElement body) {
        this.body = body == null ? JsonNull.INSTANCE : body;
    }

    public static WebResponse json(JsonElement body) {
        return new WebResponse(body);
    }
}
