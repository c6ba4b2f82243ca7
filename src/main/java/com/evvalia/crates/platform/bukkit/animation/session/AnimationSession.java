/*
 * Ties one player's crate opening to a HologramItem at a location and to the AnimationTask that
 * drives it. The constructor clamps the item index, spawns the hologram for the crate's viewers
 * and then builds the task. play() runs a single step of the task on the calling thread, and the
 * task sets finished through the setter.
 */
package com.evvalia.crates.platform.bukkit.animation.session;

import com.evvalia.crates.platform.bukkit.animation.CrateOpener;
import com.evvalia.crates.platform.bukkit.animation.hologram.HologramItem;
import com.evvalia.crates.platform.bukkit.animation.session.task.AnimationTask;
import com.evvalia.crates.platform.bukkit.animation.session.item.CrateItem;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.entity.Player;

@Getter
public class AnimationSession {

    private final CrateOpener crate;

    private final Player player;
    private final HologramItem hologram;
    private final Location location;
    private final int index;
    @Setter
    private boolean finished;

    private final AnimationTask task;

    public AnimationSession(CrateOpener crate, Player player, Location location, int index) {
        this.crate = crate;
        this.player = player;

        this.location = location;

        CrateItem[] items = CrateItem.getItems();
        index = Math.max(0, index);
        // The index is clamped to the array bounds: with 5 items, 9 becomes 4 and -3 becomes 0. An
        // empty array still gives index 0, so items[0] throws.
        index = Math.min(index, Math.max(0, items.length - 1));
        this.index = index;

        this.hologram = new HologramItem(crate.getViewers(), location, items[index].getItemStack());

        // This has to come last, because the AnimationTask constructor reads getLocation() and
        // getHologram() from this session.
        this.task = new AnimationTask(this, index);
    }

    public void play() {
        // This calls run() directly instead of scheduling, so exactly one step executes now.
        this.task.run();
    }

}
