/*
 * Runs the display effect of each active crate once per call, working over a copy of the
 * active-crate collection so that crates added or removed meanwhile do not disturb the loop;
 * crates with no display slot or no effect are skipped.
 */
package com.evvalia.crates.platform.bukkit;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.CrateDisplay;
import com.evvalia.crates.platform.bukkit.rewards.base.Effect;

import java.util.ArrayList;

class CrateTickTask implements Runnable {

    final LeafCratesBase plugin;

    CrateTickTask(LeafCratesBase leafCratesBase) {
        this.plugin = leafCratesBase;
    }

    @Override
    public void run() {
        try {
            for (CrateBlock block : new ArrayList<>(plugin.crates.getActiveCrates())) {
                CrateDisplay display = block.getSlot();

                if (display == null) {
                    continue;
                }

                Effect effect = display.getEffect();
                if (effect == null) {
                    continue;
                }

                effect.run();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
