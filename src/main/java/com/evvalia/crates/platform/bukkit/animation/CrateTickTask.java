/*
 * Repeating task that drives a CrateOpener's animation sessions. Each run stops if the opener is
 * closed, queues doStart and stops if it is not ready, cancels the primary and secondary tasks
 * once done, and otherwise plays every non-null unfinished session.
 */
package com.evvalia.crates.platform.bukkit.animation;

import com.evvalia.crates.platform.bukkit.animation.session.AnimationSession;

import org.bukkit.scheduler.BukkitRunnable;

class CrateTickTask extends BukkitRunnable {

    final CrateOpener opener;

    CrateTickTask(CrateOpener opener) { this.opener = opener; }

    @Override
    public void run() {
        if (opener.closed.get()) { this.cancel(); return; }
        if (!opener.isReady()) {
            opener.schedule(() -> opener.doStart());
            this.cancel();
            return;
        }
        if (opener.closed.get()) return;
        // When done, this run plays no sessions; cancelling primary and secondary is left to
        // cancelQuietly.
        if (opener.isDone()) {
            CrateOpener.cancelQuietly(opener.primary);
            CrateOpener.cancelQuietly(opener.secondary);
            return;
        }
        for (AnimationSession session : opener.sessions) {
            if (session == null) continue;
            if (session.isFinished()) continue;
            session.play();
        }
    }
}
