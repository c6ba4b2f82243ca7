/*
 * Builds a twisted cone of particles over the crate location: seven stacked rings of eight points,
 * wide at the bottom and narrow at the top. Each ring is turned further than the one below it. The
 * whole cone spins by angleStep on each run that passes the box and nearby-player checks. It
 * clones a fresh Location for every point instead of reusing one.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class ExpandingVortexEffect extends ParticleEffect {

    private double angle = 0;
    private double startRadius = 1.0;
    private double endRadius = 0.15;
    private double height = 1.6;
    private double angleStep = 0.22;
    private int layers = 7;
    private int pointsPerLayer = 8;
    private int count = 1;

    public ExpandingVortexEffect(String id, String particle, CrateBlock crateBlock,
                                 Location location) {
        super(id, particle, crateBlock, location);
    }

    public ExpandingVortexEffect(String id, String particle, CrateBlock crateBlock,
                                 Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        // This local copy shadows the field. Each point is cloned from it again, so add() offsets
        // never pile up from one point to the next.
        Location location = this.location.clone();
        List<Player> nearbyPlayers = nearbyPlayers(location);
        if (nearbyPlayers.isEmpty()) return;

        angle += angleStep;

        for (int layer = 0; layer < layers; layer++) {
            // layerProgress runs from 0 to 1 across the layers; layer 3 of 7 gives 0.5, radius
            // 0.575 and height 0.8. With one layer this becomes 0.0/0, which yields NaN.
            double layerProgress = (double) layer / (layers - 1);
            double radius = startRadius + (endRadius - startRadius) * layerProgress;
            double yOffset = height * layerProgress;

            for (int p = 0; p < pointsPerLayer; p++) {
                // The layerProgress * 1.4 term twists the top ring 1.4 rad ahead of the bottom
                // one.
                double pointAngle = angle + (p * (2.0 * Math.PI / pointsPerLayer)) + (layerProgress * 1.4);

                double xOffset = radius * Math.cos(pointAngle);
                double zOffset = radius * Math.sin(pointAngle);

                Location pointLoc = location.clone().add(xOffset, yOffset, zOffset);

                for (Player player : nearbyPlayers) {
                    sendEffect(player, pointLoc, count);
                }
            }
        }
    }
}
