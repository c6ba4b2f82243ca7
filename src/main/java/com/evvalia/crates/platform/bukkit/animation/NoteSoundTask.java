/*
 * Repeating task that plays a hi-hat note at one of the opener's two locations.
 */
package com.evvalia.crates.platform.bukkit.animation;

import com.cryptomorin.xseries.XSound;

import org.bukkit.scheduler.BukkitRunnable;

class NoteSoundTask extends BukkitRunnable {

    final CrateOpener opener;
    final boolean alternate;

    NoteSoundTask(CrateOpener opener, boolean alternate) {
        this.opener = opener;
        this.alternate = alternate;
    }

    @Override
    public void run() {
        if (opener.closed.get()) { this.cancel(); return; }
        if (!opener.isReady()) {
            opener.schedule(() -> opener.doStart());
            this.cancel();
            return;
        }
        // The sound goes through the opener's queue, so closed is checked again when it finally
        // runs.
        opener.schedule(() -> {
            if (opener.closed.get()) return;
            if (alternate) XSound.BLOCK_NOTE_BLOCK_HAT.play(opener.secondLocation);
            else XSound.BLOCK_NOTE_BLOCK_HAT.play(opener.firstLocation);
        });
    }
}
