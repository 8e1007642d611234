// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.region;

import Brirotor.brirotor_core.BrirotorCore;

import java.io.File;

/** Regions and area flags. */
public class AreaInterface {
    private final Regions regions;
    private final AreaFlags flags;

    public AreaInterface(BrirotorCore core) {
        regions = new Regions(new File(core.getDataFolder(), "regions.yml"), core.getLogger());
        flags = new AreaFlags(core, regions);
    }

    public AreaFlags flags() {
        return flags;
    }

    public Regions regions() {
        return regions;
    }
}
