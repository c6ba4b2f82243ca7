/*
 * Draws a ring of particles above the effect's location, sent to nearby players on each run; its
 * radius swells and shrinks and its height bobs as one shared angle advances. run stops before
 * drawing, and without advancing the angle, when hasBox() is true or nearbyPlayers returns an
 * empty list. Otherwise it steps the angle, derives the radius and base height from it, and sends
 * each of the 14 points to every listed player.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class DoubleHelixEffect extends ParticleEffect {
    private double angle = 0;
    private double baseRadius = 0.35;
    private double radiusGrowth = 0.55;
    private double height = 1.4;
    private double bobAmplitude = 0.25;
    private double angleStep = 0.17;
    private int pointCount = 14;
    private int particleAmount = 1;

    public DoubleHelixEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;
        Location center = this.location.clone();
        List<Player> participants = nearbyPlayers(center);
        if (participants.isEmpty()) return;

        // angle is the only state carried between runs, and it keeps growing without being
        // wrapped.
        angle += angleStep;

        double wave = (Math.sin(angle * 0.8) + 1.0) / 2.0;
        // wave maps the sine into 0..1, so the radius runs from 0.35 up to 0.35 + 0.55 = 0.90.
        double currentRadius = baseRadius + (radiusGrowth * wave);
        double y = height + (Math.sin(angle * 0.6) * bobAmplitude);

        for (int i = 0; i < pointCount; i++) {
            double pointAngle = angle + i * ((2 * Math.PI) / pointCount);
            // Each later point sits 0.02 higher, so point 13 is 0.26 above point 0 and the ring is
            // drawn tilted.
            double yOffset = y + i * 0.02;

            double x = currentRadius * Math.cos(pointAngle);
            double z = currentRadius * Math.sin(pointAngle);
            // Cloning before add leaves center unchanged, because Location.add modifies the
            // instance it is called on.
            Location point = center.clone().add(x, yOffset, z);

            for (Player p : participants) {
                sendEffect(p, point, this.particleAmount);
            }
        }
    }
}
