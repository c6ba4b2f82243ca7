/*
 * Draws a single point moving along a figure-eight path, plus a lower flat ring whose radius
 * pulses in and out. Each call to run advances one phase that drives both shapes, builds fresh
 * locations and sends them to each nearby player. It returns early when hasBox() is true or no
 * players are near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class TiltedRingEffect extends ParticleEffect {

    private double phase = 0;
    private double radius = 0.9;
    private double minRadius = 0.35;
    private double maxRadius = 1.05;
    private double height = 1.25;
    private double speed = 0.13;
    private int particleCount = 18;
    private int amount = 1;

    public TiltedRingEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        Location baseLoc = this.location.clone();
        List<Player> players = nearbyPlayers(baseLoc);
        if (players.isEmpty()) return;

        phase += speed;
        // The figure-eight uses sin for x and sin·cos for z, so x swings ±0.9 and z ±0.72, while
        // the point bobs ±0.12 about a height of 1.25.
        double tiltX = Math.sin(phase) * radius;
        double tiltZ = Math.sin(phase) * Math.cos(phase) * (radius * 1.6);
        double bob = Math.cos(phase) * 0.12;
        Location tiltedPoint = baseLoc.clone().add(tiltX, height + bob, tiltZ);

        // pulse maps the sine into 0..1, so the ring's radius runs from 0.35 to 1.05, at a height
        // of 0.9.
        double pulse = (Math.sin(phase * 0.9) + 1.0) / 2.0;
        double dynamicRadius = minRadius + (maxRadius - minRadius) * pulse;
        for (int i = 0; i < particleCount; i++) {
            double angle = i * (Math.PI * 2 / particleCount);
            Location ringPoint = baseLoc.clone().add(
                    dynamicRadius * Math.cos(angle),
                    height - 0.35,
                    dynamicRadius * Math.sin(angle)
            );
            for (Player player : players) {
                // tiltedPoint is sent inside the ring loop, so each player receives it 18 times
                // per call alongside the 18 ring points.
                sendEffect(player, tiltedPoint, amount);
                sendEffect(player, ringPoint, amount);
            }
        }
    }
}
