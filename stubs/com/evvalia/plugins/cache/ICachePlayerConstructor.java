// Stand-in for the maker's cache library (com.evvalia.plugins.cache): only the members this plug-in calls.
package com.evvalia.plugins.cache;

/**
 * A per-player cache. Its class has a public constructor taking its holder (the core's CacheUser), by which the
 * holder creates it on first use.
 */
public interface ICachePlayerConstructor {

    Object getPlayer();

    CacheConstructor getCacheUser();
}
