/*
 * Runs the orbit crate animation: it opens the chest, schedules an OrbitParticleTask every tick
 * and plays a pling. That task calls start() after its last step, and the override here runs the
 * base start logic and then schedules a RisingColumnTask every two ticks. Viewers and center are
 * chosen the same way as in BlockParticleEffect, and angle holds the orbit's position, which the
 * task advances.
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

/**
 * Orbital ring particle effect.
 */
public class OrbitBlockEffect extends CrateSession {

    private final CrateBlock crate;
    private final PickResult pickResult;
    private final BlockState block;
    private final Player player;
    final Location center;

    /**
     * Orbit angle in radians. It keeps growing without being reduced, which cos and sin handle.
     */
    double angle = 0;

    public OrbitBlockEffect(Player player, Location blockLocation, BlockState block,
                            CrateBlock crate, PickResult pickResult) {
        super(player,
                DefaultSettings.autoSave.get() ? Collections.singletonList(player) : blockLocation.getWorld().getPlayers(),
                blockLocation, block, crate, pickResult);
        this.player = player;
        this.block = block;
        this.center = blockLocation.clone().add(0.5, 0.5, 0.5);
        this.crate = crate;
        this.pickResult = pickResult;
    }

    @Override
    public void runAnimation() {
        openChest();
        startOrbit();
        playSound(XSound.BLOCK_NOTE_BLOCK_PLING);
    }

    private void startOrbit() {
        new OrbitParticleTask(this).runTaskTimer(LeafCratesBase.getInstance().getHost(), 0, 1);
    }

    @Override
    public void start() {
        // Base logic runs first. When OrbitParticleTask calls start() at its end, the rising
        // column follows the orbit.
        super.start();

        // Add rising column effect
        new RisingColumnTask(this).runTaskTimer(LeafCratesBase.getInstance().getHost(), 0, 2);
    }
}
