/*
 * Drives a session's animation by handing each run to a follow-up runnable, a RisingEffectTask
 * created at construction from this task, the session's hologram and its location. Once finished
 * is set, later runs mark the session finished instead of delegating. setNext can swap the
 * follow-up step or clear it.
 */
package com.evvalia.crates.platform.bukkit.animation.session.task;

import com.evvalia.crates.platform.bukkit.animation.hologram.HologramItem;
import com.evvalia.crates.platform.bukkit.animation.session.AnimationSession;
import com.evvalia.crates.platform.bukkit.effects.animation.RisingEffectTask;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitRunnable;

public class AnimationTask extends BukkitRunnable {

    private final Location location;
    @Getter
    private final int index;

    private final HologramItem hologram;

    @Getter
    @Setter
    private boolean finished;
    @Setter
    private BukkitRunnable next;

    @Getter
    private final AnimationSession session;

    public AnimationTask(AnimationSession session, int index) {
        this.session = session;
        this.index = index;

        this.location = session.getLocation();
        this.hologram = session.getHologram();

        initNext();
    }

    private void initNext() {
        this.next = new RisingEffectTask(
                this,
                hologram,
                location
        );
    }

    @Override
    public void run() {
        // The finished check comes first, so a finished task never runs next again. The session
        // flag is set again on every such call.
        if (isFinished()) {
            finish();
            return;
        }

        // A next cleared through setNext(null) makes run a no-op until finished is set.
        if (this.next != null) {
            this.next.run();
        }
    }

    private void finish() {
        session.setFinished(true);
    }

}
