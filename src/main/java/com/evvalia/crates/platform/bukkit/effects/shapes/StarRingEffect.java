/*
 * Draws a star pattern of ten particle points around the crate location, plus one extra point
 * circling outside it in the other direction. Everything advances by angleStep only on runs that
 * pass the box and nearby-player checks. One reused Location is overwritten for each point before
 * it goes to sendEffect.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class StarRingEffect extends ParticleEffect {

    private double angle = 0;
    private final double innerRadius = 0.35;
    private final double outerRadius = 0.85;
    private final double heightOffset = 1.25;
    private final double angleStep = 0.14;
    private final int count = 1;

    private final Location point;

    public StarRingEffect(String id, String particle, CrateBlock crateBlock,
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

        // Create alternating inner/outer ring pattern
        for (int i = 0; i < 10; i++) {
            double pointAngle = angle + (i * (Math.PI / 5));
            // Points are 36° (PI/5) apart, and even indices take the outer radius. That gives five
            // tips at 0.85, with inner corners at 0.35 between them.
            double radius = (i % 2 == 0) ? outerRadius : innerRadius;

            point.setX(centerX + radius * Math.cos(pointAngle));
            // The i * 0.3 phase gives each point a slightly different ripple of at most 0.05.
            point.setY(centerY + heightOffset + Math.sin(angle + i * 0.3) * 0.05);
            point.setZ(centerZ + radius * Math.sin(pointAngle));

            for (Player player : nearbyPlayers) {
                sendEffect(player, point, count);
            }
        }

        // Add an outer counter-rotating point that bobs up and down
        point.setX(centerX + 1.1 * Math.cos(-angle * 1.2));
        point.setY(centerY + heightOffset + 0.2 + Math.cos(angle * 0.9) * 0.08);
        point.setZ(centerZ + 1.1 * Math.sin(-angle * 1.2));

        for (Player player : nearbyPlayers) {
            sendEffect(player, point, count);
        }
    }
}
