// Stand-in for the maker's cache library (com.evvalia.plugins.cache): only the members this plug-in calls.
package com.evvalia.plugins.cache.objects;

import com.evvalia.plugins.cache.CacheConstructor;
import com.evvalia.plugins.database.AbstractDatabase;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A player known to the cache, by unique id and name. Each user is kept for the rest of the run, so one that has
 * left is still found by name; a player met again under a known name with another unique id has their rows moved
 * from the old unique id to the new one.
 */
public class User implements CacheConstructor {

    private static final Map<String, User> BY_NAME = new ConcurrentHashMap<>();

    public final UUID uuid;
    public final String username;

    protected User(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        User known = BY_NAME.put(username.toLowerCase(Locale.ROOT), this);
        if (known != null && !known.uuid.equals(uuid)) {
            AbstractDatabase.UniqueIdUpdater.update(known.uuid, uuid);
        }
    }

    /** The user with that name (any case), or null when no such player has been seen. */
    public static User findBy(String name) {
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    public String getUsername() {
        return username;
    }
}
