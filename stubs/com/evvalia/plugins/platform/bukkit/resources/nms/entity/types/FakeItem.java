// Stand-in for the maker's fake-entity library (not served by any registry): only the members this plug-in calls; only a game client shows a fake entity: this one keeps its state (item, viewers, location, spawned) and sends nothing further.
package com.evvalia.plugins.platform.bukkit.resources.nms.entity.types;

import com.evvalia.plugins.platform.bukkit.resources.nms.entity.NMSEntity;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item that exists only for its viewers (for everyone unless hided). */
public class FakeItem {

    private final int entityId = NMSEntity.getInstance().getFreeEntityId();
    private final ItemStack item;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private Location location;
    private boolean hided;
    private boolean spawned;

    public FakeItem(ItemStack item) {
        this.item = item;
    }

    public Collection<UUID> getViewers() {
        return viewers;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setHided(boolean hided) {
        this.hided = hided;
    }

    public void spawn() {
        spawned = true;
    }

    public void destroy() {
        spawned = false;
    }
}
