/*
 * Sends two particle points that circle the crate location at radius 0.9 in opposite directions.
 * Both advance by angleStep only on runs that pass the box and nearby-player checks. They share a
 * height that bobs with the angle, and the second trails 0.22 below the first. The same reused
 * Location carries both positions to sendEffect in turn.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class DualOrbitEffect extends ParticleEffect {

    private double angle = 0;
    private final double radius = 0.9;
    private final double heightOffset = 1.25;
    private final double angleStep = 0.16;
    private final double bobAmplitude = 0.18;
    private final int count = 1;

    private final Location point;

    public DualOrbitEffect(String id, String particle, CrateBlock crateBlock,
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

        // The 0.9 factor makes the bob slower than the orbit, so the height swings between centerY
        // + 1.07 and centerY + 1.43.
        double currentY = centerY + heightOffset + Math.sin(angle * 0.9) * bobAmplitude;

        // First orbit
        point.setX(centerX + radius * Math.cos(angle));
        point.setY(currentY);
        point.setZ(centerZ + radius * Math.sin(angle));

        for (Player player : nearbyPlayers) {
            sendEffect(player, point, count);
        }

        // Second orbit with Y offset - moves in the opposite direction
        point.setX(centerX + radius * Math.cos(-angle));
        point.setY(currentY - 0.22);
        point.setZ(centerZ + radius * Math.sin(-angle));

        for (Player player : nearbyPlayers) {
            sendEffect(player, point, count);
        }
    }
}
