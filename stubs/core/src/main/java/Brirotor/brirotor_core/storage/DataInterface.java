// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.storage;

import Brirotor.brirotor_core.BrirotorCore;

/** Plugin data on disk: versioned JSON stores and plain files. */
public class DataInterface {
    private final VersionedStores versioned = new VersionedStores();
    private final DataFiles files = new DataFiles();

    public DataInterface(BrirotorCore core) {}

    public VersionedStores versioned() {
        return versioned;
    }

    public DataFiles files() {
        return files;
    }
}
