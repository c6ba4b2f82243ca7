package com.evvalia.crates.platform.bukkit.animation;

import com.cryptomorin.xseries.XSound;

import org.bukkit.scheduler.BukkitRunnable;

class NoteSoundTask extends BukkitRunnable {

    final CrateOpener manager;
    final boolean alternate;

    NoteSoundTask(CrateOpener manager, boolean alternate) {
        this.manager = manager;
        this.alternate = alternate;
    }

    @Override
    public void run() {
        if (manager.closed.get()) { this.cancel(); return; }
        if (!manager.isReady()) {
            manager.schedule(() -> manager.doStart());
            this.cancel();
            return;
        }
        manager.schedule(() -> {
            if (manager.closed.get()) return;
            if (alternate) XSound.BLOCK_NOTE_BLOCK_HAT.play(manager.secondLocation);
            else XSound.BLOCK_NOTE_BLOCK_HAT.play(manager.firstLocation);
        });
    }
}
