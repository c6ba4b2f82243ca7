/*
 * Draws a halo of eight particles that spin one way at a fixed height, plus two ring particles on
 * opposite sides of a wider circle that turn the other way and bob, for nearby players on each
 * run. A single scratch Location is overwritten for every point instead of allocating one per
 * particle. The angle advances only on runs that pass the hasBox() check and find at least one
 * nearby player, so the animation pauses while nobody is near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class HaloEffect extends ParticleEffect {
    private double angle = 0;
    private final double haloRadius = 0.45;
    private final double ringRadius = 0.85;
    private final double baseHeight = 1.35;
    private final double angleStep = 0.15;
    private final int haloPointCount = 8;
    private final int particleAmount = 1;
    /**
     * The world is set once in the constructor from location.getWorld(); run sets only x, y and z,
     * so every point is drawn in that world.
     */
    private final org.bukkit.Location scratchLocation;

    public HaloEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
        this.scratchLocation = new org.bukkit.Location(location.getWorld(), 0, 0, 0);
    }

    @Override
    public void run() {
        if (hasBox()) {
            return;
        }

        List<Player> participants = nearbyPlayers(this.location);
        if (participants.isEmpty()) {
            return;
        }

        angle += angleStep;
        double centerX = this.location.getX();
        double centerY = this.location.getY();
        double centerZ = this.location.getZ();

        for (int i = 0; i < haloPointCount; i++) {
            // Negating angle makes the halo turn opposite to the ring points. Multiplying i by π/4
            // spaces the points evenly over a full turn only while haloPointCount stays at 8.
            double spinAngle = -angle + (i * (Math.PI / 4));
            double x = centerX + (haloRadius * Math.cos(spinAngle));
            // The halo height does not depend on angle: it is 1.35 − 0.55 = 0.80 above the center.
            double y = centerY + baseHeight - 0.55;
            double z = centerZ + (haloRadius * Math.sin(spinAngle));
            this.scratchLocation.setX(x);
            this.scratchLocation.setY(y);
            this.scratchLocation.setZ(z);
            for (Player player : participants) {
                sendEffect(player, this.scratchLocation, particleAmount);
            }
        }
        // The ring points bob between 1.17 and 1.53 above the center.
        double ringY = centerY + baseHeight + (Math.sin(angle * 0.9) * 0.18);

        double ringX = centerX + (ringRadius * Math.cos(angle));
        double ringZ = centerZ + (ringRadius * Math.sin(angle));
        this.scratchLocation.setX(ringX);
        this.scratchLocation.setY(ringY);
        this.scratchLocation.setZ(ringZ);
        for (Player player : participants) {
            sendEffect(player, this.scratchLocation, particleAmount);
        }

        // Adding π places this point opposite the first ring point, and it is drawn 0.25 lower
        // than that point.
        ringX = centerX + (ringRadius * Math.cos(angle + Math.PI));
        ringZ = centerZ + (ringRadius * Math.sin(angle + Math.PI));
        this.scratchLocation.setX(ringX);
        this.scratchLocation.setY(ringY - 0.25);
        this.scratchLocation.setZ(ringZ);
        for (Player player : participants) {
            sendEffect(player, this.scratchLocation, particleAmount);
        }
    }
}
