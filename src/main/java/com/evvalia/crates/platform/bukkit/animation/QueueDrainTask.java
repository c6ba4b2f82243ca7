/*
 * Repeating task that runs queued opener work in order. Each task's error goes to handleError so
 * the rest still run, and the task ends only after close with an empty queue.
 */
package com.evvalia.crates.platform.bukkit.animation;

import org.bukkit.scheduler.BukkitRunnable;

class QueueDrainTask extends BukkitRunnable {

    final CrateOpener opener;

    QueueDrainTask(CrateOpener opener) { this.opener = opener; }

    @Override
    public void run() {
        // runs at most 4096 queued tasks per tick
        int processed = 0;
        Runnable task;
        while ((task = opener.queue.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                opener.handleError(t);
            }
            processed++;
            // Any tasks past the limit stay queued for the next run.
            if (processed >= 4096) break;
        }
        // Tasks queued before closing still run; only closed plus an empty queue stops it.
        if (opener.closed.get() && opener.queue.isEmpty()) this.cancel();
    }
}
