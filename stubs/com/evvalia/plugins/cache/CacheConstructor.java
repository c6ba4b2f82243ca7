// Stand-in for the maker's cache library (com.evvalia.plugins.cache): the type of a player's cache holder.
package com.evvalia.plugins.cache;

public interface CacheConstructor {
}
