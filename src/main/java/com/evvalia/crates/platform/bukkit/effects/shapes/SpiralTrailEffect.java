/*
 * Draws a trail of seven particles chasing one another along a figure-eight path above the
 * location. Each call to run advances the phase, builds a fresh location per point and sends it to
 * each nearby player. It returns early when hasBox() is true or no players are near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class SpiralTrailEffect extends ParticleEffect {

    private double phase = 0;
    private double radius = 0.9;
    private double height = 1.2;
    private double speed = 0.12;
    private int particleCount = 7;
    private double angleStep = 0.18;
    private int amount = 1;

    public SpiralTrailEffect(String id, String particle, CrateBlock crateBlock, Location location) {
        super(id, particle, crateBlock, location);
    }

    public SpiralTrailEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        Location baseLoc = this.location.clone();
        List<Player> players = nearbyPlayers(baseLoc);
        if (players.isEmpty()) return;

        phase += speed;
        for (int i = 0; i < particleCount; i++) {
            // Each trailing point lags 0.18 rad behind the one before, so the seven cover 1.08 rad
            // of the path.
            double angle = phase - (i * angleStep);
            double x = Math.sin(angle) * radius;
            // sin·cos is half of sin(2·angle), so z swings ±0.72 twice as often as x swings ±0.9,
            // which traces a figure eight. At angle π/4, x ≈ 0.64 and z = 0.72.
            double z = Math.sin(angle) * Math.cos(angle) * (radius * 1.6);
            double y = height + Math.cos(angle) * 0.15;
            Location point = baseLoc.clone().add(x, y, z);

            for (Player player : players) {
                sendEffect(player, point, amount);
            }
        }
    }
}
