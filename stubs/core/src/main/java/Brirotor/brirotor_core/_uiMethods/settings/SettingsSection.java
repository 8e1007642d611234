// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core._uiMethods.settings;

import java.util.List;
import java.util.function.Consumer;
import org.bukkit.entity.Player;

/**
 * A settings screen, registered as "plugin:id": either per-player preferences (player) or
 * config-backed server values (ConfigSettings.section), which need the permission and run
 * onApply after each saved change.
 */
public final class SettingsSection {
    final String id;
    final String titleRef;
    final String descRef;
    final String permission;
    final List<PlayerSetting> fields;
    final ConfigSettings config;
    final Consumer<Player> onApply;

    SettingsSection(String id, String titleRef, String descRef, String permission, List<PlayerSetting> fields,
                    ConfigSettings config, Consumer<Player> onApply) {
        this.id = id;
        this.titleRef = titleRef;
        this.descRef = descRef;
        this.permission = permission;
        this.fields = fields;
        this.config = config;
        this.onApply = onApply;
    }

    public static SettingsSection player(String id, String titleRef, String descRef, List<? extends PlayerSetting> settings) {
        return new SettingsSection(id, titleRef, descRef, null, List.copyOf(settings), null, null);
    }
}
