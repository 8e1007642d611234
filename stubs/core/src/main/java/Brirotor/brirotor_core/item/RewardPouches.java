// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.item;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.BrirotorCore;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Opens reward pouches, one per plugin and namespace, stored in plugins/brirotor_core/pouches/. */
public class RewardPouches {
    private final BrirotorCore core;
    private final Map<String, RewardPouch> open = new ConcurrentHashMap<>();

    public RewardPouches(BrirotorCore core) {
        this.core = core;
    }

    /** The pouch stored in pouches/<plugin>/<namespace>.json; fails when that file cannot be read. */
    public RewardPouch open(Plugin plugin, API api, String namespace) throws IOException {
        String name = namespace.replaceAll("[^A-Za-z0-9_.-]", "_");
        String key = plugin.getName() + "/" + name;
        RewardPouch pouch = open.get(key);
        if (pouch == null) {
            pouch = new FilePouch(new File(core.getDataFolder(), "pouches/" + key + ".json").toPath(), core.getLogger(),
                    id -> core.api().worldGenerator().worlds().visits().hasSnapshot(id));
            open.put(key, pouch);
        }
        return pouch;
    }
}
