/*
 * Spins four particle points in a cross around the crate location, one per quarter turn, at a
 * shared height that bobs with the angle. The angle advances by angleStep only on runs that get
 * past the box and nearby-player checks. A single reused Location is overwritten for each point
 * before it is sent.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class FourArmSpinEffect extends ParticleEffect {

    private double angle = 0;
    private final double radius = 0.7;
    private final double heightOffset = 1.25;
    private final double angleStep = 0.12;
    private final int count = 1;

    private final Location point;

    public FourArmSpinEffect(String id, String particle, CrateBlock crateBlock,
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

        double currentY = centerY + heightOffset + Math.sin(angle * 0.9) * 0.15;

        // Place all 4 points in the spinning cross pattern
        for (int i = 0; i < 4; i++) {
            // Each point is offset by 90 degrees (PI/2 radians)
            double armAngle = angle + (i * Math.PI / 2);

            // Rotate the direction vector (0.7, 0.7) by the angle
            double offsetX = radius * Math.cos(armAngle) - 0.7 * Math.sin(armAngle);
            double offsetZ = radius * Math.sin(armAngle) + 0.7 * Math.cos(armAngle);

            point.setX(centerX + offsetX);
            point.setY(currentY);
            point.setZ(centerZ + offsetZ);

            for (Player player : nearbyPlayers) {
                sendEffect(player, point, count);
            }
        }
    }
}
