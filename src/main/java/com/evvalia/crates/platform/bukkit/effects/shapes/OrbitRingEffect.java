/*
 * Animates two counter-rotating orbits above the location. Four particles a quarter turn apart
 * circle a ring of radius 0.65, and one particle circles a ring of radius 0.95 in the opposite
 * direction, slightly higher. Each run that passes the hasBox() and nearby-player checks advances
 * the angle and sends all five points to every listed player. One scratch Location, created with
 * the location's world, is rewritten for each point.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class OrbitRingEffect extends ParticleEffect {
    private double angle = 0;
    private final double innerRadius = 0.65;
    private final double outerRadius = 0.95;
    private final double heightOffset = 1.2;
    private final double angleStep = 0.14;
    private final int particleAmount = 1;
    /**
     * This Location is shared by every point and every run; only its coordinates change.
     */
    private final org.bukkit.Location scratchLocation;

    public OrbitRingEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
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

        angle += angleStep;
        double centerX = this.location.getX();
        double centerY = this.location.getY();
        double centerZ = this.location.getZ();
        // This shared height bobs between 1.08 and 1.32 above the center and drives both rings.
        double ringY = centerY + heightOffset + (Math.cos(angle) * 0.12);

        // four points a quarter turn apart on the inner ring
        for (double offset : new double[] {0.0, Math.PI, Math.PI / 2, Math.PI * 1.5}) {
            // The inner points turn 1.2 times faster than angle, which is 0.168 radians per run.
            // The order of the four offsets does not matter.
            double x = centerX + (innerRadius * Math.cos(angle * 1.2 + offset));
            double z = centerZ + (innerRadius * Math.sin(angle * 1.2 + offset));
            this.scratchLocation.setX(x);
            this.scratchLocation.setY(ringY);
            this.scratchLocation.setZ(z);
            for (Player player : participants) {
                sendEffect(player, this.scratchLocation, particleAmount);
            }
        }

        // single point circling the other way on the outer ring
        double x = centerX + (outerRadius * Math.cos(-angle));
        double z = centerZ + (outerRadius * Math.sin(-angle));
        this.scratchLocation.setX(x);
        // The outer point rides 0.18 above the inner ring, so both orbits rise and fall together.
        // It turns at the base rate of 0.14 radians per run.
        this.scratchLocation.setY(ringY + 0.18);
        this.scratchLocation.setZ(z);
        for (Player player : participants) {
            sendEffect(player, this.scratchLocation, particleAmount);
        }
    }
}
