/*
 * Draws a short arc of five particles that chases itself round a fixed-radius circle above the
 * location, rising and falling as a whole. Each call to run advances the phase and computes
 * absolute coordinates from the location. It writes each position into the one reused point and
 * sends that point to every nearby player. Nothing changes when hasBox() is true or no players are
 * near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class ExpandingRingEffect extends ParticleEffect {

    private double phase = 0;
    private final double radius = 0.85;
    private final double height = 1.35;
    private final double bobAmplitude = 0.18;
    private final double speed = 0.16;
    private final int particleCount = 5;
    private final double angleStep = 0.20;
    private final int amount = 1;

    /**
     * This Location is reused for every spawned point and overwritten each time. Its world stays
     * that of the location.
     */
    private final Location point;

    public ExpandingRingEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
        this.point = new Location(location.getWorld(), 0, 0, 0);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        List<Player> players = nearbyPlayers(this.location);
        if (players.isEmpty()) return;

        phase += speed;

        double px = this.location.getX();
        double py = this.location.getY();
        double pz = this.location.getZ();

        // One bob value is shared by all five points, so the arc moves up and down as a unit.
        double bob = Math.sin(phase * 0.9) * bobAmplitude;

        for (int i = 0; i < particleCount; i++) {
            // Each point trails the head by 0.20 rad, so the five span 0.8 rad of arc. Each also
            // sits 0.06 lower than the one before, so the last is 0.24 below the head.
            double angle = phase - (i * angleStep);
            double x = px + radius * Math.cos(angle);
            double z = pz + radius * Math.sin(angle);
            double y = py + height + bob - (i * 0.06);

            this.point.setX(x);
            this.point.setY(y);
            this.point.setZ(z);
            for (Player player : players) {
                sendEffect(player, this.point, amount);
            }
        }
    }
}
