// Stand-in for the maker's fake-entity library (not served by any registry): only the members this plug-in calls; only a game client shows a fake entity: this one keeps its state (viewers, location, helmet, rotation, spawned) and sends nothing further.
package com.evvalia.plugins.platform.bukkit.resources.nms.entity.types;

import com.evvalia.plugins.platform.bukkit.resources.nms.entity.NMSEntity;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An armor stand that exists only for its viewers (for everyone unless hided). */
public class ArmorStand {

    private final int entityId;
    private final boolean invisible;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private Location location;
    private ItemStack helmet;
    private boolean small;
    private boolean hided;
    private boolean floating;
    private boolean rotating;
    private RotateMode rotateMode;
    private boolean spawned;

    /** An invisible stand with a free entity id. */
    public ArmorStand() {
        this(NMSEntity.getInstance().getFreeEntityId(), true);
    }

    public ArmorStand(int entityId, boolean invisible) {
        this.entityId = entityId;
        this.invisible = invisible;
    }

    public Collection<UUID> getViewers() {
        return viewers;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public void setHided(boolean hided) {
        this.hided = hided;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    public void setRotating(boolean rotating) {
        this.rotating = rotating;
    }

    public void setRotateMode(RotateMode rotateMode) {
        this.rotateMode = rotateMode;
    }

    public void spawn() {
        spawned = true;
    }

    public void destroy() {
        spawned = false;
    }

    public enum RotateMode {
        CONTINUOUS
    }
}
