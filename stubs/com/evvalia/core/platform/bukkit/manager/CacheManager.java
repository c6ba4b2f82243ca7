// Stand-in for the maker's core library (com.evvalia.core): only the members this plug-in calls.
package com.evvalia.core.platform.bukkit.manager;

import com.evvalia.core.platform.bukkit.cache.CacheUser;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bukkit.entity.Player;

/**
 * The online players' caches: one CacheUser per player, from first use until the player is removed.
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<UUID, CacheUser> users = new ConcurrentHashMap<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public CacheUser getUser(Player player) {
        return users.computeIfAbsent(player.getUniqueId(), id -> new CacheUser(player));
    }

    /** Forgets the player's caches (when the player leaves); gives the removed CacheUser, or null. */
    public CacheUser removeUser(Player player) {
        return users.remove(player.getUniqueId());
    }

    /** Every cached player's instance of the type. */
    public <T> Stream<T> getCaches(Class<T> type) {
        return users.values().stream().map(user -> user.findCache(type)).filter(Objects::nonNull);
    }
}
