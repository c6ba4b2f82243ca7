/*
 * Draws an arc of fourteen particles that climbs from 1.0 to 2.1 above the location; the arc
 * rotates and its radius breathes as the angle advances. It is sent to nearby players on each run
 * that passes hasBox() and the empty-player check. One scratch Location, made with the location's
 * world, is rewritten for every point.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class RisingSpiralEffect extends ParticleEffect {
    private double angle = 0;
    private final double baseRadius = 0.35;
    private final double radiusGrowth = 0.55;
    private final double topHeight = 1.55;
    private final double riseHeight = 1.1;
    private final double spinStep = 0.17;
    private final int pointCount = 14;
    private final int particleAmount = 1;
    private final org.bukkit.Location scratchLocation;

    public RisingSpiralEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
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

        angle += spinStep;
        double baseX = this.location.getX();
        double baseY = this.location.getY();
        double baseZ = this.location.getZ();
        double wave = (Math.sin(angle * 0.8) + 1.0) / 2.0;
        // wave lies in 0..1, so the radius runs from 0.35 to 0.90 and is the same for every point
        // in a run.
        double liveRadius = baseRadius + (radiusGrowth * wave);

        for (int i = 0; i < pointCount; i++) {
            // progress runs from 0 to 1 in steps of 1/13. pointCount must stay above 1, because
            // with 1 the divisor is zero and progress becomes NaN.
            double progress = i / (double) (pointCount - 1);
            // For example, i = 0 gives baseY + 1.0 and i = 13 gives progress 1, so y = baseY +
            // 2.1.
            double y = baseY + 1.0 + (progress * riseHeight);
            // From the bottom point to the top one the arc sweeps 4.2 radians, about two thirds of
            // a turn. The whole arc rotates by spinStep on each run.
            double pointAngle = angle + progress * 4.2;

            double x = baseX + (liveRadius * Math.cos(pointAngle));
            double z = baseZ + (liveRadius * Math.sin(pointAngle));

            this.scratchLocation.setX(x);
            this.scratchLocation.setY(y);
            this.scratchLocation.setZ(z);

            for (Player p : participants) {
                sendEffect(p, this.scratchLocation, particleAmount);
            }
        }
    }
}
