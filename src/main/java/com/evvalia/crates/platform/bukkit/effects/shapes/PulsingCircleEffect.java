/*
 * Draws a flat circle of 24 particles, 0.25 above the location, whose radius swells and shrinks
 * over time; it is sent to nearby players on each run. The points stay at fixed angles, so the
 * circle never rotates and only its size changes. The angle that drives the size advances only
 * when the run passes hasBox() and finds players.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class PulsingCircleEffect extends ParticleEffect {
    private double angle = 0;
    private double minRadius = 0.2;
    private double maxRadius = 1.2;
    private double height = 0.25;
    private double angleStep = 0.06;
    private int pointCount = 24;
    private int particleAmount = 1;

    /**
     * This constructor takes no dust color or size and passes through to the matching
     * ParticleEffect constructor.
     */
    public PulsingCircleEffect(String id, String particle, CrateBlock crateBlock, Location location) {
        super(id, particle, crateBlock, location);
    }
    public PulsingCircleEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;
        Location center = this.location.clone();
        List<Player> participants = nearbyPlayers(center);
        if (participants.isEmpty()) return;

        angle += angleStep;
        // radius oscillates between minRadius and maxRadius
        double pulse = (Math.sin(angle) + 1.0) / 2.0;
        // The radius spans 0.2 to 1.2. At 0.06 radians per run, one full pulse takes 2π/0.06 ≈ 105
        // drawn runs.
        double currentRadius = minRadius + (maxRadius - minRadius) * pulse;

        for (int i = 0; i < pointCount; i++) {
            // The points are 2π/24 ≈ 0.26 radians (15 degrees) apart and are not shifted by angle.
            double pointAngle = i * ((2 * Math.PI) / pointCount);
            double x = currentRadius * Math.cos(pointAngle);
            double z = currentRadius * Math.sin(pointAngle);

            // Each point gets its own clone, because add modifies the Location it is called on and
            // would otherwise move center.
            Location point = center.clone().add(x, height, z);
            for (Player p : participants) {
                sendEffect(p, point, this.particleAmount);
            }
        }
    }
}
