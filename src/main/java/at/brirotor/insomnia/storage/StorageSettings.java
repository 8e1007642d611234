/*
 * Reads and checks the storage section of the plugin configuration: the backend type, the table
 * prefix, the server id and the claim wait time. from builds the settings without rejecting
 * anything, while validate reads the same keys with the same defaults and reports each bad value
 * as a message. An empty list from validate means from will produce usable settings.
 */
package at.brirotor.insomnia.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * 存储后端配置视图：模式、表前缀、server id、claim 等待秒数。
 */
public record StorageSettings(
        Type type,
        String tablePrefix,
        String serverId,
        int claimWaitSeconds
) {

    /**
     * Both defaults pass their own patterns, so a config that omits these keys validates.
     */
    public static final String DEFAULT_PREFIX = "vinsom";
    public static final String DEFAULT_SERVER_ID = "default";

    public enum Type {
        YAML, MYSQL
    }

    /**
     * The first character must be a lowercase letter, followed by 1 to 15 lowercase letters or
     * digits, so lengths run from 2 to 16; "vinsom" has 6.
     */
    private static final Pattern PREFIX = Pattern.compile("[a-z][a-z0-9]{1,15}");

    /** server id 的字符集（写入 claim_server）：大小写敏感，1-64 位。 */
    private static final Pattern SERVER_ID = Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    public boolean mysql() {
        return type == Type.MYSQL;
    }

    /**
     * Every type other than "mysql" falls back to YAML, after trimming and lowercasing. For
     * example, " MySQL " becomes MYSQL, while "sqlite" becomes YAML. An out-of-range wait is also
     * kept as given, so only validate catches bad values.
     */
    public static StorageSettings from(ConfigurationSection config) {
        String type = config.getString("storage.type", "yaml").trim().toLowerCase(Locale.ROOT);
        return new StorageSettings(
                type.equals("mysql") ? Type.MYSQL : Type.YAML,
                config.getString("storage.table-prefix", DEFAULT_PREFIX).trim(),
                config.getString("storage.server-id", DEFAULT_SERVER_ID).trim(),
                config.getInt("storage.claim-wait-seconds", 10)
        );
    }

    /**
     * 校验存储配置：类型、表前缀、server id、claim 等待秒数。返回错误列表，空即通过。
     */
    public static List<String> validate(ConfigurationSection config) {
        List<String> errors = new ArrayList<>();
        String type = config.getString("storage.type", "yaml").trim().toLowerCase(Locale.ROOT);
        // The comparison uses the same trim and lowercase as from, so both methods accept exactly
        // the same spellings.
        if (!type.equals("yaml") && !type.equals("mysql")) {
            errors.add("storage.type must be yaml or mysql");
        }
        String prefix = config.getString("storage.table-prefix", DEFAULT_PREFIX).trim();
        if (!PREFIX.matcher(prefix).matches()) {
            errors.add("storage.table-prefix must be 2-16 characters [a-z][a-z0-9]*");
        }
        String serverId = config.getString("storage.server-id", DEFAULT_SERVER_ID).trim();
        if (!SERVER_ID.matcher(serverId).matches()) {
            errors.add("storage.server-id must be 1-64 characters A-Z a-z 0-9 _ . -");
        }
        int wait = config.getInt("storage.claim-wait-seconds", 10);
        // The limits are inclusive: 1 and 120 pass, while 0 and 121 are rejected.
        if (wait < 1 || wait > 120) {
            errors.add("storage.claim-wait-seconds must be between 1 and 120");
        }
        return errors;
    }
}
