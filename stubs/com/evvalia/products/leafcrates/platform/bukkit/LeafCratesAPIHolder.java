// Stand-in for the plug-in's published API library (com.evvalia.products.leafcrates): only the members this plug-in calls.
package com.evvalia.products.leafcrates.platform.bukkit;

/**
 * Keeps the running plug-in's API for other plug-ins.
 */
public final class LeafCratesAPIHolder {

    private static LeafCratesAPI api;

    private LeafCratesAPIHolder() {
    }

    public static void init(LeafCratesAPI api) {
        LeafCratesAPIHolder.api = api;
    }

    /** The API given to init, or null before the plug-in has enabled. */
    public static LeafCratesAPI getApi() {
        return api;
    }
}
