/*
 * Draws a ring of twelve particle points around the crate location and turns it by angleStep on
 * each run that gets past the box and nearby-player checks. Neighbouring points alternate above
 * and below the ring height, and the whole ring bobs gently with the same angle. One Location is
 * built in the constructor from the location's world, which needs a non-null location. It is
 * reused and overwritten for every point just before that point is sent.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class AlternatingRingEffect extends ParticleEffect {

    private double angle = 0;
    private final double radius = 0.85;
    private final double heightOffset = 1.2;
    private final double angleStep = 0.12;
    private final int pointCount = 12;
    private final int count = 1;

    private final Location point;

    public AlternatingRingEffect(String id, String particle, CrateBlock crateBlock,
                                 Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
        this.point = new Location(location.getWorld(), 0, 0, 0);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        List<Player> nearbyPlayers = nearbyPlayers(location);
        if (nearbyPlayers.isEmpty()) return;

        angle += angleStep;

        // Calculate center position once
        double centerX = location.getX();
        double centerY = location.getY();
        double centerZ = location.getZ();

        for (int i = 0; i < pointCount; i++) {
            double pointAngle = angle + (i * (2 * Math.PI / pointCount));

            point.setX(centerX + radius * Math.cos(pointAngle));
            point.setZ(centerZ + radius * Math.sin(pointAngle));

            // Even indices sit 0.14 up and odd ones 0.14 down. With angle 0.12, point 3 lands near
            // centerY + 1.2 − 0.14 + 0.01 ≈ centerY + 1.07.
            double yOffset = (i % 2 == 0) ? 0.14 : -0.14;
            point.setY(centerY + heightOffset + yOffset + Math.sin(angle) * 0.08);

            for (Player player : nearbyPlayers) {
                sendEffect(player, point, count);
            }
        }
    }
}
