// Stand-in for the maker's core library (com.evvalia.core): only the members this plug-in calls.
package com.evvalia.core.platform.bukkit.cache;

import com.evvalia.core.platform.bukkit.manager.CacheManager;
import com.evvalia.plugins.cache.objects.User;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One player's caches: an instance of each cache type asked for, created on first use with its
 * {@code (CacheUser)} constructor.
 */
public class CacheUser extends User {

    private final Player player;
    private final Map<Class<?>, Object> caches = new ConcurrentHashMap<>();

    public CacheUser(Player player) {
        super(player.getUniqueId(), player.getName());
        this.player = player;
    }

    public static CacheUser getCache(Player player) {
        return CacheManager.getInstance().getUser(player);
    }

    public static <T> T getCache(Player player, Class<T> type) {
        CacheUser user = getCache(player);
        return type.cast(user.caches.computeIfAbsent(type, key -> {
            try {
                return key.getConstructor(CacheUser.class).newInstance(user);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cache " + key.getName() + " não pôde ser criado", e);
            }
        }));
    }

    /** This user's instance of the type, or null when it has not been created. */
    public <T> T findCache(Class<T> type) {
        return type.cast(caches.get(type));
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public void giveItem(ItemStack... items) {
        player.getInventory().addItem(items);
    }

    public void openMenu(Menu menu) {
        menu.open(player);
    }
}
