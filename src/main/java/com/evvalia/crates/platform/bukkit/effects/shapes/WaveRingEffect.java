/*
 * Draws a ring of twelve particle points around the crate location, with heights that rise and
 * fall in a wave that shifts as the ring turns. The angle advances by angleStep only on runs that
 * pass the box and nearby-player checks. One reused Location is overwritten for each point before
 * it is sent.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class WaveRingEffect extends ParticleEffect {

    private double angle = 0;
    private final double radius = 0.85;
    private final double heightOffset = 1.25;
    private final double waveAmplitude = 0.2;
    private final double angleStep = 0.12;
    private final int pointCount = 12;
    private final int count = 1;

    private final Location point;

    public WaveRingEffect(String id, String particle, CrateBlock crateBlock,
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

            // Neighbouring points are 0.4 rad apart in wave phase. With angle 0.12, point 0 sits
            // 0.024 above the ring height and point 4 about 0.198.
            double yOffset = Math.sin(angle + (i * 0.4)) * waveAmplitude;
            point.setY(centerY + heightOffset + yOffset);

            for (Player player : nearbyPlayers) {
                sendEffect(player, point, count);
            }
        }
    }
}
