/*
 * Shows an item stack floating at a location, using an armor stand that wears the item as its
 * helmet and has setHided(true) applied. The stand is spawned only for a fixed list of players.
 * The constructor configures and spawns the stand in one pass. setLocation keeps the cached
 * location and the stand's position in step, and destroy removes the stand.
 */
package com.evvalia.crates.platform.bukkit.animation.hologram;

import com.evvalia.plugins.platform.bukkit.resources.nms.entity.NMSEntity;
import com.evvalia.plugins.platform.bukkit.resources.nms.entity.types.ArmorStand;

import java.util.List;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@Getter
public class HologramItem {

    private Location location;
    private ArmorStand armorStand;
    /**
     * This is a raw list that the constructor casts to List<Player>, so any element that is not a
     * Player throws ClassCastException there. The reference is stored as given.
     */
    private final List viewers;

    private final ItemStack item;

    public HologramItem(List viewers, Location location, ItemStack item) {
        this.location = location;
        this.item = item;

        this.viewers = viewers;

        this.armorStand = new ArmorStand(NMSEntity.getInstance().getFreeEntityId(), true);
        this.armorStand.setLocation(location);
        this.armorStand.setHelmet(item);
        this.armorStand.setHided(true);

        // Viewer UUIDs are registered before spawn(), so the spawn sees the full set. Players
        // added to the list afterwards are not passed to the stand.
        for (Player player : (List<Player>) viewers)
            this.armorStand.getViewers().add(player.getUniqueId());

        this.armorStand.spawn();
    }

    public void setLocation(Location location) {
        this.location = location;
        // The stand is moved together with the field, so getLocation and the stand's position
        // never disagree.
        this.armorStand.setLocation(location);
    }

    public void destroy() {
        this.armorStand.destroy();
    }

}
