package com.evvalia.crates.platform.bukkit.animation;

import org.bukkit.scheduler.BukkitRunnable;

class QueueDrainTask extends BukkitRunnable {

    final CrateOpener manager;

    QueueDrainTask(CrateOpener manager) { this.manager = manager; }

    @Override
    public void run() {
        // runs at most 4096 queued tasks per tick
        int processed = 0;
        Runnable r;
        while ((r = (Runnable) manager.queue.poll()) != null) {
            try {
                r.run();
            } catch (Throwable t) {
                manager.handleError(t);
            }
            processed++;
            if (processed >= 4096) break;
        }
        if (manager.closed.get() && manager.queue.isEmpty()) this.cancel();
    }
}
