// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core;

import java.util.Optional;
import java.util.Set;

/** Static entry point: answers from the running core, empty/false while it is not enabled. */
public final class CoreApi {
    private static final Set<String> CAPABILITIES = Set.of("area-flags", "placeholder-rankings");

    private CoreApi() {}

    public static Optional<API> api() {
        BrirotorCore core = BrirotorCore.running();
        return core == null ? Optional.empty() : Optional.ofNullable(core.api());
    }

    /** The core's plugin.yml version; "none" when no core was loaded. */
    public static String version() {
        BrirotorCore core = BrirotorCore.loaded();
        return core == null || core.getDescription() == null ? "none" : core.getDescription().getVersion();
    }

    public static boolean atLeast(String version) {
        return BrirotorCore.running() != null && compare(version(), version) >= 0;
    }

    public static boolean has(String capability) {
        return BrirotorCore.running() != null && CAPABILITIES.contains(capability);
    }

    /** Compares dotted versions part by part, numerically (non-digits ignored). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
