// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit;

public enum Sound implements Keyed {
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"), BLOCK_BEACON_ACTIVATE("block.beacon.activate");

    private final String key;

    Sound(String key) { this.key = key; }

    @Override public NamespacedKey getKey() { return new NamespacedKey("minecraft", key); }
}
