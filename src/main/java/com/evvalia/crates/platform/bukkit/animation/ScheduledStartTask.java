package com.evvalia.crates.platform.bukkit.animation;

import org.bukkit.scheduler.BukkitRunnable;

class ScheduledStartTask extends BukkitRunnable {

    final CrateOpener manager;

    ScheduledStartTask(CrateOpener manager) { this.manager = manager; }

    @Override
    public void run() {
        if (manager.closed.get()) { this.cancel(); return; }
        if (!manager.isReady()) {
            manager.schedule(() -> manager.doStart());
            this.cancel();
        }
    }
}
