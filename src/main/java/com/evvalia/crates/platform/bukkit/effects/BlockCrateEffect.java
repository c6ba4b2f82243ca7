/*
 * Runs a two-stage crate-opening animation: runAnimation opens the chest, starts a SpiralRingTask
 * on every tick and plays a pling sound. When the spiral finishes it calls start, which runs the
 * base session start and then a PulseTask every two ticks. The spiral task advances angle and
 * height stored on this object, and both tasks read center and the viewer list.
 */
package com.evvalia.crates.platform.bukkit.effects;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.animation.CrateSession;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.PickResult;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;
import com.cryptomorin.xseries.XSound;

import java.util.Collections;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class BlockCrateEffect extends CrateSession {
    final Location center;
    private final CrateBlock crate;
    private final PickResult pickResult;
    private final Player player;
    private final BlockState block;
    /**
     * Spiral phase and climb, advanced by SpiralRingTask on each run so the position carries over
     * between ticks.
     */
    double angle = 0;
    double height = 0;

    public BlockCrateEffect(Player player, Location location, BlockState block, CrateBlock crate, PickResult pickResult) {
        // The viewer list is only the opener when DefaultSettings.autoSave is on; otherwise it is
        // the players in the crate's world at construction time.
        super(player, DefaultSettings.autoSave.get() ? Collections.singletonList(player) : location.getWorld().getPlayers(), location, block, crate, pickResult);
        this.player = player;
        this.block = block;
        // Adding 0.5 on each axis moves from the block corner to its middle, e.g. a location at
        // (10, 64, 10) gives center (10.5, 64.5, 10.5).
        this.center = location.clone().add(0.5, 0.5, 0.5);
        this.crate = crate;
        this.pickResult = pickResult;
    }

    @Override
    public void runAnimation() {
        openChest();

        new SpiralRingTask(this).runTaskTimer(LeafCratesBase.getInstance().getHost(), 0, 1);

        playSound(XSound.BLOCK_NOTE_BLOCK_PLING);
    }

    @Override
    public void start() {
        super.start();

        // Burst effect
        new PulseTask(this).runTaskTimer(LeafCratesBase.getInstance().getHost(), 0L, 2L);
    }
}
