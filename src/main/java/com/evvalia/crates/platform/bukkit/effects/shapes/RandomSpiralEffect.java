/*
 * Draws a rotating ring of ten particles 1.2 above the location for nearby players. On every
 * fourteenth drawn run it also adds a burst ring of ten particles with a smaller radius, a random
 * starting angle and random heights. Both angle and counter advance only after the hasBox() and
 * nearby-player checks pass, so bursts are timed by drawn frames rather than by elapsed runs. All
 * points reuse one scratch Location created with the location's world.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class RandomSpiralEffect extends ParticleEffect {
    private double angle = 0;
    /**
     * counter counts drawn runs, and a burst fires when it is a multiple of burstInterval, for
     * example at 14, 28 and 42.
     */
    private int counter = 0;
    private final double radius = 0.85;
    private final double height = 1.2;
    private final double spinStep = 0.12;
    private final int pointCount = 10;
    private final int burstInterval = 14;
    private final int burstPointCount = 10;
    private final double burstRadius = 0.55;
    private final int particleAmount = 1;
    private final org.bukkit.Location scratchLocation;

    public RandomSpiralEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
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
        counter++;

        double x = this.location.getX();
        double y = this.location.getY();
        double z = this.location.getZ();

        for (int i = 0; i < pointCount; i++) {
            // The main ring turns 0.12 radians per drawn run, with points 2π/10 ≈ 0.63 radians
            // apart.
            double pointAngle = angle + i * (Math.PI * 2 / pointCount);
            this.scratchLocation.setX(x + (radius * Math.cos(pointAngle)));
            this.scratchLocation.setY(y + height);
            this.scratchLocation.setZ(z + (radius * Math.sin(pointAngle)));

            for (Player p : participants) {
                sendEffect(p, this.scratchLocation, particleAmount);
            }
        }

        // every burstInterval ticks, a ring starting at a random angle with jittered height
        if (counter % burstInterval == 0) {
            // nextDouble(origin, bound) excludes the bound, so the offset lies in [0, 2π) and each
            // burst starts at a fresh angle.
            double randomOffset = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            for (int i = 0; i < burstPointCount; i++) {
                double pointAngle = randomOffset + i * (Math.PI * 2 / burstPointCount);

                this.scratchLocation.setX(x + (burstRadius * Math.cos(pointAngle)));
                // Each burst point gets its own jitter, which puts it between 1.1 and just under
                // 1.45 above the location.
                this.scratchLocation.setY(y + height + ThreadLocalRandom.current().nextDouble(-0.1, 0.25));
                this.scratchLocation.setZ(z + (burstRadius * Math.sin(pointAngle)));

                for (Player p : participants) {
                    sendEffect(p, this.scratchLocation, particleAmount);
                }
            }
        }
    }
}
