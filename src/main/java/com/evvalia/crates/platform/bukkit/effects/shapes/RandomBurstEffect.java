/*
 * Fires a burst of 28 particle points in a ring around the crate location once every interval
 * counted runs. Each burst gets a random starting rotation, and each point gets a random height.
 * Runs stopped by the box or nearby-player check return before tick is incremented, so they do not
 * count toward the interval.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class RandomBurstEffect extends ParticleEffect {

    private int tick = 0;
    private int interval = 20; // spawn every X ticks
    private double radius = 1.1;
    private double height = 1.0;
    private int pointCount = 28;
    private int count = 1;

    public RandomBurstEffect(String id, String particle, CrateBlock crateBlock,
                             Location location) {
        super(id, particle, crateBlock, location);
    }

    public RandomBurstEffect(String id, String particle, CrateBlock crateBlock,
                             Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        Location location = this.location.clone();
        List<Player> nearbyPlayers = nearbyPlayers(location);
        if (nearbyPlayers.isEmpty()) return;

        tick++;
        // With interval 20, points go out on the 20th, 40th and 60th counted runs. An interval of
        // 0 would throw ArithmeticException here.
        if (tick % interval != 0) return;

        double baseOffset = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);

        for (int i = 0; i < pointCount; i++) {
            double angle = baseOffset + (i * (Math.PI * 2 / pointCount));
            double xOffset = radius * Math.cos(angle);
            double zOffset = radius * Math.sin(angle);
            // Each point draws its own height, so a burst lands between 0.8 and just under 1.35
            // above the location.
            double yOffset = height + ThreadLocalRandom.current().nextDouble(-0.2, 0.35);

            Location pointLoc = location.clone().add(xOffset, yOffset, zOffset);

            for (Player player : nearbyPlayers) {
                sendEffect(player, pointLoc, count);
            }
        }
    }
}
