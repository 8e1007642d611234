// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Server settings kept in a plugin's config: edited through the supplier, then saved. */
public final class ConfigSettings {
    private final Supplier<? extends ConfigurationSection> config;
    private final Runnable save;
    private final List<PlayerSetting> fields = new ArrayList<>();

    private ConfigSettings(Supplier<? extends ConfigurationSection> config, Runnable save) {
        this.config = config;
        this.save = save;
    }

    public static ConfigSettings of(Supplier<? extends ConfigurationSection> config, Runnable save) {
        return new ConfigSettings(config, save);
    }

    public ConfigSettings toggle(String path, String labelRef, String descRef) {
        fields.add(PlayerSetting.of(PlayerSetting.Kind.TOGGLE, path, labelRef, descRef, false));
        return this;
    }

    public ConfigSettings decimal(String path, String labelRef, String descRef, double min, double max, double step) {
        fields.add(new PlayerSetting(PlayerSetting.Kind.NUMBER, path, labelRef, descRef, null, min, max, step, min));
        return this;
    }

    public ConfigSettings integer(String path, String labelRef, String descRef, int min, int max, int step) {
        fields.add(new PlayerSetting(PlayerSetting.Kind.INTEGER, path, labelRef, descRef, null, min, max, step, min));
        return this;
    }

    public SettingsSection section(String id, String titleRef, String descRef, String permission, Consumer<Player> onApply) {
        return new SettingsSection(id, titleRef, descRef, permission, List.copyOf(fields), this, onApply);
    }

    Object get(String path) {
        return config.get().get(path);
    }

    void set(String path, Object value) {
        config.get().set(path, value);
        save.run();
    }
}
