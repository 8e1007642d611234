// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.event;

public abstract class Event {
    public Event() { this(false); }

    public Event(boolean isAsync) {}

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
