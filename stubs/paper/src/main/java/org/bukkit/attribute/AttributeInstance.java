// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.attribute;

/** Modifiers are not modelled: the value is the base value. */
public interface AttributeInstance {
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
}
