/*
 * Waits for the opener to become not ready, then queues doStart once and stops. It also stops when
 * the opener closes.
 */
package com.evvalia.crates.platform.bukkit.animation;

import org.bukkit.scheduler.BukkitRunnable;

class ScheduledStartTask extends BukkitRunnable {

    final CrateOpener opener;

    ScheduledStartTask(CrateOpener opener) { this.opener = opener; }

    @Override
    public void run() {
        if (opener.closed.get()) { this.cancel(); return; }
        if (!opener.isReady()) {
            opener.schedule(() -> opener.doStart());
            this.cancel();
        }
    }
}
