/*
 * Registers area flags for the insomnia features with the core region system and answers whether a
 * feature is denied for a player at a location. When the core lacks the "area-flags" capability,
 * NONE is returned and nothing is ever denied. Insomnia mob checks look only at the location,
 * while the other keys are checked per player and can notify that player.
 */
package at.brirotor.insomnia;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.region.AreaFlag;
import Brirotor.brirotor_core.region.AreaFlags;

import java.util.EnumMap;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface InsomniaFlags {

    enum Key {
        FATIGUE,
        HALLUCINATIONS,
        INSOMNIA_MOBS,
        MICROSLEEP,
        DAY_NAPS,
        DREAM_WORLD,
        REST_BONUS;

        /**
         * Flag id built from the constant name, e.g. INSOMNIA_MOBS becomes "insomnia-mobs".
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /**
     * Fallback that answers false for every key.
     */
    InsomniaFlags NONE = (key, player, location, tell) -> false;

    boolean denied(Key key, Player player, Location location, boolean tell);

    static InsomniaFlags register(API api, Plugin plugin, Lang lang) {
        // Checking the capability first means Registered and its area API calls are only reached
        // when area flags exist.
        if (!CoreApi.has("area-flags")) {
            return NONE;
        }
        return Registered.create(api, plugin, lang);
    }

    final class Registered {
        private Registered() {
        }

        private static InsomniaFlags create(API api, Plugin plugin, Lang lang) {
            AreaFlags registry = api.area().flags();
            EnumMap<Key, AreaFlag> handles = new EnumMap<>(Key.class);
            for (Key key : Key.values()) {
                String label = "area-flag." + key.id();
                // Mob spawning is a world-level flag; every other key is a per-player flag.
                AreaFlag.Kind kind = key == Key.INSOMNIA_MOBS
                        ? AreaFlag.Kind.WORLD : AreaFlag.Kind.PLAYER;
                handles.put(key, registry.register(plugin, key.id(), kind,
                        lang.ref(label), lang.ref(label + "-desc")));
            }
            return (key, player, location, tell) -> {
                AreaFlag flag = handles.get(key);
                // This branch ignores player and tell, so player is not used for this key.
                if (key == Key.INSOMNIA_MOBS) {
                    return !flag.allowed(location);
                }
                // When tell is true, allowedOrTell is used so a denied player can be notified. The
                // result is inverted because this method answers "denied".
                return tell ? !flag.allowedOrTell(player, location) : !flag.allowed(player, location);
            };
        }
    }
}
