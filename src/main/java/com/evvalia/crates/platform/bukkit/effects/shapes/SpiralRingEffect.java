/*
 * Draws a ring of ten fixed-angle particles 1.2 above the location whose radius pulses, plus one
 * particle that orbits outside the ring in the opposite direction with a small bob. Each run that
 * passes hasBox() and the nearby-player check advances the angle and sends all eleven points to
 * every listed player. One scratch Location, built with the location's world, is reused for every
 * point.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class SpiralRingEffect extends ParticleEffect {
    private double angle = 0;
    private final double radius = 0.35;
    private final double extraRadius = 1.0;
    private final double height = 1.2;
    private final double angleStep = 0.13;
    private final int pointCount = 10;
    private final int particleAmount = 1;
    private final org.bukkit.Location scratchLocation;

    public SpiralRingEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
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
        double pulse = (Math.sin(angle * 0.9) + 1.0) / 2.0;
        // pulse lies in 0..1, so the radius runs from 0.35 to 1.00. One full pulse takes 2π/(0.13
        // × 0.9) ≈ 54 drawn runs.
        double liveRadius = radius + (0.65 * pulse);

        for (int i = 0; i < pointCount; i++) {
            // These angles depend only on i, so the ring does not spin; its points are 2π/10
            // radians apart.
            double spiralAngle = i * (Math.PI * 2 / pointCount);
            double x = centerX + (liveRadius * Math.cos(spiralAngle));
            double z = centerZ + (liveRadius * Math.sin(spiralAngle));
            this.scratchLocation.setX(x);
            this.scratchLocation.setY(centerY + height);
            this.scratchLocation.setZ(z);
            for (Player player : participants) {
                sendEffect(player, this.scratchLocation, particleAmount);
            }
        }

        // The extra point moves on a circle of radius 1.15, just outside the ring's largest radius
        // of 1.00. It turns in reverse at 1.2 × 0.13 = 0.156 radians per run.
        double extraX = centerX + (1.15 * Math.cos(-angle * 1.2));
        // Its height bobs between 1.08 and 1.32 above the center.
        double extraY = centerY + height + (Math.cos(angle) * 0.12);
        double extraZ = centerZ + (1.15 * Math.sin(-angle * 1.2));
        this.scratchLocation.setX(extraX);
        this.scratchLocation.setY(extraY);
        this.scratchLocation.setZ(extraZ);
        for (Player player : participants) {
            sendEffect(player, this.scratchLocation, particleAmount);
        }
    }
}
