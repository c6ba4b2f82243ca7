// Stand-in for the plug-in's published API library (com.evvalia.products.leafcrates): only the members this plug-in calls.
package com.evvalia.products.leafcrates.platform.bukkit;

/**
 * What other plug-ins can read of the running crates plug-in.
 */
public interface LeafCratesAPI {

    String getName();

    String getVersion();

    boolean isPremium();
}
