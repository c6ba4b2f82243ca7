/*
 * Circles three particle points 120° apart around the crate location at radius 0.65, and sends a
 * fourth on a wider orbit turning the opposite way. The angle grows by angleStep only on runs that
 * pass the box and nearby-player checks. All points share one height that bobs ±0.12 with the
 * angle. A single reused Location carries each position to sendEffect in turn.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class TripleOrbitEffect extends ParticleEffect {

    private double angle = 0;
    private final double radius = 0.65;
    /**
     * Radius of the outer counter-rotating point only; radius places the inner three.
     */
    private final double orbitRadius = 1;
    private final double heightOffset = 1.2;
    private final double angleStep = 0.13;
    private final int count = 1;

    private final Location point;

    public TripleOrbitEffect(String id, String particle, CrateBlock crateBlock,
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

        double currentY = centerY + heightOffset + Math.sin(angle) * 0.12;

        // Three evenly spaced orbits (120 degrees apart)
        for (int i = 0; i < 3; i++) {
            double baseAngle = angle + (i * (2 * Math.PI / 3));

            point.setX(centerX + radius * Math.cos(baseAngle));
            point.setY(currentY);
            point.setZ(centerZ + radius * Math.sin(baseAngle));

            for (Player player : nearbyPlayers) {
                sendEffect(player, point, count);
            }
        }

        // Outer counter-rotating element with Y offset
        point.setX(centerX + orbitRadius * Math.cos(-angle * 1.1));
        point.setY(currentY + 0.18);
        point.setZ(centerZ + orbitRadius * Math.sin(-angle * 1.1));

        for (Player player : nearbyPlayers) {
            sendEffect(player, point, count);
        }
    }
}
