// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) { super(msg); }

    /** The message is the cause's toString(), e.g. SnakeYAML's text with "line N, column M". */
    public InvalidConfigurationException(Throwable cause) { super(cause); }

    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
