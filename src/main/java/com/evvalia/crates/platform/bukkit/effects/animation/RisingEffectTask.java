/*
 * Moves an item hologram straight up from a fixed location, one step per run, and marks the
 * animation task finished once the item has risen one block.
 */
package com.evvalia.crates.platform.bukkit.effects.animation;

import com.evvalia.crates.platform.bukkit.animation.hologram.HologramItem;
import com.evvalia.crates.platform.bukkit.animation.session.task.AnimationTask;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitRunnable;

public class RisingEffectTask extends BukkitRunnable {

    // the item rises one block in this many ticks
    public static final int TICKS = 20;

    private final AnimationTask task;
    private final HologramItem hologram;
    private final Location location;
    private int ticks;

    public RisingEffectTask(AnimationTask task, HologramItem hologram, Location location) {
        this.task = task;
        this.hologram = hologram;
        this.location = location;
    }

    @Override
    public void run() {
        ticks++;
        // ticks is incremented first, so the first run already lifts the item 1/20 block and run
        // 20 places it exactly 1.0 block above location; the clone keeps the base location in
        // place.
        hologram.setLocation(location.clone().add(0, ticks * (1.0 / TICKS), 0));

        // This check comes after the move, so finished is set only once the hologram sits at full
        // height.
        if (ticks >= TICKS) {
            task.setFinished(true);
        }
    }
}
