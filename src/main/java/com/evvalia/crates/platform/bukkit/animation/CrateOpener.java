/*
 * Runs the default crate opening for one player in stages. startAnimation stores the premium flag
 * and schedules a QueueDrainTask every tick and a ScheduledStartTask one tick later. doStart runs
 * runAnimation at most once, and never after the opener has closed; runAnimation opens the chest,
 * adds one rising-item session and starts the sound, tick and reveal tasks. Each end goes through
 * close, whose atomic flag lets only the first of complete, finish and fail act. complete passes
 * the stored premium flag to the superclass, while finish and fail close and release the crate on
 * the main thread.
 */
package com.evvalia.crates.platform.bukkit.animation;

import com.evvalia.crates.platform.bukkit.animation.effects.CrateOpenAnimation;
import com.evvalia.crates.platform.bukkit.animation.session.AnimationSession;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.PickResult;
import com.evvalia.crates.platform.bukkit.effects.animation.RisingEffectTask;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

// The default opening: an item rises from the crate, then CrateOpenAnimation reveals the prize
public class CrateOpener extends CrateSession {

    @Getter
    private final boolean hidden;
    private boolean premium;
    private volatile boolean ready;

    /**
     * close sets this once; doStart and every end path check it, so a late task can neither
     * restart the opening nor end it twice.
     */
    final AtomicBoolean closed = new AtomicBoolean();
    /**
     * schedule fills this queue, and because it is concurrent it accepts runnables from any
     * thread.
     */
    final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /**
     * The list is copy-on-write, so isDone and close can walk it while another thread adds or
     * clears entries.
     */
    final List<AnimationSession> sessions = new CopyOnWriteArrayList<>();
    final Location firstLocation;
    final Location secondLocation;
    BukkitTask primary;
    BukkitTask secondary;

    public CrateOpener(Player player, Location location, BlockState blockState, CrateBlock controller, PickResult pick) {
        // With autoSave on, only the opener sees the opening; otherwise the viewers are the
        // players in the crate's world when the opener is built.
        super(player, DefaultSettings.autoSave.get() ? Collections.singletonList(player) : location.getWorld().getPlayers(),
                location, blockState, controller, pick);
        this.hidden = DefaultSettings.autoSave.get();
        this.firstLocation = this.location.clone();
        // Both are clones, so moving either leaves the session's own location untouched; the
        // second is one block above the crate, e.g. y 64 gives y 65.
        this.secondLocation = this.location.clone().add(0, 1, 0);
    }

    @Override
    public void startAnimation(boolean premium) {
        this.premium = premium;
        // premium is stored before the tasks start because complete reads it later and passes it
        // to the superclass.
        new QueueDrainTask(this).runTaskTimer(loader, 0, 1);
        new ScheduledStartTask(this).runTaskLater(loader, 1);
    }

    @Override
    public void runAnimation() {
        openChest();
        sessions.add(new AnimationSession(this, player, location.clone(), controller.getCrate().getAmount()));

        // hat notes alternate between the crate and the item while it rises
        primary = new NoteSoundTask(this, false).runTaskTimerAsynchronously(loader, 0, 4);
        // Both tasks repeat every 4 ticks, offset by 2, so a note plays every 2 ticks: the first
        // at ticks 0, 4, 8 and the second at 2, 6, 10.
        secondary = new NoteSoundTask(this, true).runTaskTimerAsynchronously(loader, 2, 4);
        new CrateTickTask(this).runTaskTimerAsynchronously(loader, 0, 1);
        // The reveal starts after RisingEffectTask.TICKS, 20 ticks, which is the time the item
        // takes to rise one block, and then runs every tick on the main thread.
        new CrateOpenAnimation(this, player).runTaskTimer(loader, RisingEffectTask.TICKS, 1);
    }

    boolean isReady() {
        return ready;
    }

    void doStart() {
        // ready is set before runAnimation, so a repeated call returns at once, and a closed
        // opener never starts.
        if (ready || closed.get()) return;
        ready = true;
        runAnimation();
    }

    // every item has risen
    boolean isDone() {
        // With no sessions, as before runAnimation or after close has cleared them, this returns
        // true.
        for (AnimationSession session : sessions) {
            if (!session.isFinished()) return false;
        }
        return true;
    }

    void schedule(Runnable runnable) {
        queue.offer(runnable);
    }

    public void runSync(Runnable runnable) {
        Bukkit.getScheduler().runTask(loader, runnable);
    }

    /**
     * primary and secondary stay null until runAnimation assigns them, so a cancel before that
     * does nothing.
     */
    static void cancelQuietly(BukkitTask task) {
        if (task != null) task.cancel();
    }

    void handleError(Throwable t) {
        fail(t);
    }

    public boolean isCancelled() {
        return closed.get();
    }

    public boolean isRunning() {
        return player.isOnline();
    }

    public List<AnimationSession> getAnimations() {
        return sessions;
    }

    public Location getOpenLocation() {
        return location;
    }

    // the animation ran through: the prize is handed over
    public void complete() {
        // close returns true only for its first caller, so the prize is handed over once and never
        // after finish or fail.
        if (close()) super.startAnimation(premium);
    }

    // the opening ends without the prize
    public void finish() {
        if (!close()) return;
        // close has already destroyed the holograms on the calling thread; here the chest is
        // closed, the controller's box cleared and the crate released, in that order, on the main
        // thread.
        runSync(() -> {
            closeChest();
            controller.setBox(null);
            getCrateData().getBox().release(controller);
        });
    }

    public void fail(Throwable t) {
        t.printStackTrace();
        // If the opener was already closed, only the stack trace is printed.
        finish();
    }

    private boolean close() {
        // compareAndSet lets exactly one caller through, even when several threads race to end the
        // opening.
        if (!closed.compareAndSet(false, true)) return false;
        for (AnimationSession session : sessions) {
            session.getHologram().destroy();
        }
        sessions.clear();
        return true;
    }
}
