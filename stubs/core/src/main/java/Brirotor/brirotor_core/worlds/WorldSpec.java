// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.worlds;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;

/** Everything the core needs to create and run a managed world. */
public final class WorldSpec {
    final String id, name, layoutHash;
    final ChunkGenerator generator;
    final World.Environment environment;
    final boolean autoSave, lockWeather;
    final Long time;
    final Map<GameRule<?>, Object> gameRules;
    final Difficulty difficulty;
    final int borderSize;
    final SpawnPoint spawn;
    final Set<Protection> protections;
    final VisitPolicy policy;
    final VisitHooks hooks;

    private WorldSpec(Builder b) {
        id = b.id;
        name = b.name;
        layoutHash = b.layoutHash;
        generator = b.generator;
        environment = b.environment;
        autoSave = b.autoSave;
        lockWeather = b.lockWeather;
        time = b.time;
        gameRules = Map.copyOf(b.gameRules);
        difficulty = b.difficulty;
        borderSize = b.borderSize;
        spawn = b.spawn;
        protections = Set.copyOf(b.protections);
        policy = b.policy;
        hooks = b.hooks;
    }

    public static Builder builder(String id, String name, ChunkGenerator generator) {
        return new Builder(Objects.requireNonNull(id, "id"), Objects.requireNonNull(name, "name"), generator);
    }

    public static final class Builder {
        private final String id, name;
        private final ChunkGenerator generator;
        private String layoutHash;
        private World.Environment environment = World.Environment.NORMAL;
        private boolean autoSave = true, lockWeather;
        private Long time;
        private final Map<GameRule<?>, Object> gameRules = new LinkedHashMap<>();
        private Difficulty difficulty;
        private int borderSize;
        private SpawnPoint spawn;
        private final Set<Protection> protections = EnumSet.noneOf(Protection.class);
        private VisitPolicy policy = VisitPolicy.builder().build();
        private VisitHooks hooks;

        private Builder(String id, String name, ChunkGenerator generator) {
            this.id = id;
            this.name = name;
            this.generator = generator;
        }

        /** Identifies the generated layout; a reconfigure with another hash is rejected. */
        public Builder layoutHash(String hash) { layoutHash = hash; return this; }
        public Builder environment(World.Environment env) { environment = env; return this; }
        public Builder autoSave(boolean on) { autoSave = on; return this; }
        public Builder lockWeather(boolean on) { lockWeather = on; return this; }
        /** Fixed time of day. */
        public Builder time(long ticks) { time = ticks; return this; }
        /** A null rule (unknown on this server) is skipped. */
        public <T> Builder gameRule(GameRule<T> rule, T value) {
            if (rule != null && value != null) gameRules.put(rule, value);
            return this;
        }
        public Builder difficulty(Difficulty value) { difficulty = value; return this; }
        /** Border diameter in blocks around x/z 0; 0 = no border. */
        public Builder borderSize(int size) { borderSize = Math.max(0, size); return this; }
        public Builder spawn(SpawnPoint point) { spawn = point; return this; }
        /** Region and visibility are accepted but not used by the stand-in core. */
        public Builder region(RegionSpec region) { return this; }
        public Builder protect(Protection... list) { protections.addAll(List.of(list)); return this; }
        public Builder visibility(Visibility value) { return this; }
        public Builder policy(VisitPolicy value) { policy = Objects.requireNonNull(value, "policy"); return this; }
        public Builder hooks(VisitHooks value) { hooks = value; return this; }
        public WorldSpec build() { return new WorldSpec(this); }
    }
}
