/*
 * Draws a flat ring of particles whose radius grows and shrinks, plus one point orbiting just
 * outside it. Each call to run advances the phase, recomputes the radius and writes every position
 * into the single reused point before sending it to each nearby player. It returns without change
 * when hasBox() is true or no players are near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class PulsingRingEffect extends ParticleEffect {

    private double phase = 0;
    private final double minRadius = 0.25;
    private final double maxRadius = 1.05;
    private final double height = 1.15;
    private final double speed = 0.12;
    private final int particleCount = 10;
    private final int amount = 1;

    /**
     * This Location is reused for every spawned point and overwritten each time. Its world stays
     * that of the location.
     */
    private final Location point;

    public PulsingRingEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
        this.point = new Location(location.getWorld(), 0, 0, 0);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        List<Player> players = nearbyPlayers(this.location);
        if (players.isEmpty()) return;

        phase += speed;

        double px = location.getX();
        double py = location.getY();
        double pz = location.getZ();
        // (sin(phase·0.8)+1)/2 maps the wave into 0..1, so the radius swings between 0.25 and
        // 1.05. When the sine is 0 the radius is 0.65.
        double radius = minRadius + (maxRadius - minRadius) * ((Math.sin(phase * 0.8) + 1.0) / 2.0);

        // Ten points sit 36° apart at one radius and one height, so the whole ring pulses without
        // tilting.
        for (int i = 0; i < particleCount; i++) {
            double angle = i * (Math.PI * 2 / particleCount);
            this.point.setX(px + radius * Math.cos(angle));
            this.point.setY(py + height);
            this.point.setZ(pz + radius * Math.sin(angle));
            for (Player player : players) {
                sendEffect(player, this.point, amount);
            }
        }

        // The extra point circles at radius 1.15, just past the largest ring, turning 1.4 times as
        // fast as the phase and bobbing ±0.14. It is sent after the ring through the same reused
        // point, giving eleven sends per player each call.
        this.point.setX(px + (maxRadius + 0.1) * Math.cos(phase * 1.4));
        this.point.setY(py + height + Math.cos(phase * 0.9) * 0.14);
        this.point.setZ(pz + (maxRadius + 0.1) * Math.sin(phase * 1.4));
        for (Player player : players) {
            sendEffect(player, this.point, amount);
        }
    }
}
