/*
 * Draws a short comet of three particles orbiting at radius 0.8 and height 1.5 above the location:
 * a head and two points trailing behind it. The angle is advanced and wrapped into [0, 2π) before
 * the nearby-player check, so the orbit keeps moving while nobody is near. Only hasBox() stops the
 * orbit from advancing.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class TrailingOrbitEffect extends ParticleEffect {
    private double angle = 0;
    private final double twoPi = Math.PI * 2;
    private double radius = 0.8;
    private double height = 1.5;
    private double angleStep = 0.12;
    private int trailCount = 3;
    private double trailSpacing = 0.15;
    private int particleAmount = 1;

    /**
     * This constructor takes no dust color or size and passes through to the matching
     * ParticleEffect constructor.
     */
    public TrailingOrbitEffect(String id, String particle, CrateBlock crateBlock, Location location) {
        super(id, particle, crateBlock, location);
    }
    public TrailingOrbitEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        this.angle += angleStep;
        // One subtraction is enough because each step, 0.12, is far below 2π.
        if (this.angle >= twoPi) this.angle -= twoPi;

        Location center = this.location.clone();
        List<Player> participants = nearbyPlayers(center);
        if (participants.isEmpty()) return;

        // each trail point lags behind the head by trailSpacing radians
        for (int i = 0; i < trailCount; i++) {
            double pointAngle = this.angle - (i * trailSpacing);
            // Example: with angle 0.06 and i = 2, the angle is 0.06 − 0.30 = −0.24, which becomes
            // about 6.04. One addition is enough while trailCount × trailSpacing stays below 2π.
            if (pointAngle < 0) pointAngle += twoPi;

            double x = radius * Math.cos(pointAngle);
            double z = radius * Math.sin(pointAngle);
            // Cloning keeps center fixed, because add modifies the Location it is called on.
            Location point = center.clone().add(x, height, z);

            for (Player p : participants) {
                sendEffect(p, point, particleAmount);
            }
        }
    }
}
