package com.evvalia.crates.platform.bukkit.animation;

import java.util.List;

import com.evvalia.crates.platform.bukkit.animation.session.AnimationSession;

import org.bukkit.scheduler.BukkitRunnable;

class CrateTickTask extends BukkitRunnable {

    final CrateOpener manager;

    CrateTickTask(CrateOpener manager) { this.manager = manager; }

    @Override
    public void run() {
        if (manager.closed.get()) { this.cancel(); return; }
        if (!manager.isReady()) {
            manager.schedule(() -> manager.doStart());
            this.cancel();
            return;
        }
        if (manager.closed.get()) return;
        if (manager.isDone()) {
            CrateOpener.cancelQuietly(manager.primary);
            CrateOpener.cancelQuietly(manager.secondary);
            return;
        }
        for (AnimationSession s : (List<AnimationSession>) manager.sessions) {
            if (s == null) continue;
            if (s.isFinished()) continue;
            s.play();
        }
    }
}
