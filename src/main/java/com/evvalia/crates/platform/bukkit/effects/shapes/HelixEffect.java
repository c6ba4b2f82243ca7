/*
 * Draws two strands of particles on opposite sides of a circle around the location, with each
 * point's height climbing by index and swaying with its angle. Each call to run advances the
 * phase, which spins both strands, and sends every point to each nearby player. It stops early
 * when hasBox() is true or no players are near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class HelixEffect extends ParticleEffect {

    private double phase = 0;
    private double radius = 0.75;
    private double height = 1.5;
    private double amplitude = 1.2;
    private double speed = 0.18;
    private int particleCount = 10;
    private int amount = 1;

    public HelixEffect(String id, String particle, CrateBlock crateBlock, Location location) {
        super(id, particle, crateBlock, location);
    }

    public HelixEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        Location baseLoc = this.location.clone();
        List<Player> players = nearbyPlayers(baseLoc);
        if (players.isEmpty()) return;

        phase += speed;
        for (int i = 0; i < particleCount; i++) {
            double angle = phase + i * (Math.PI * 2 / particleCount);
            // Height is 1.5 plus a sway of ±0.6 plus 0.12 per index. At i = 9 the climb is 1.08,
            // so heights span about 0.9 to 3.18 above the location.
            double y = height + Math.sin(angle) * (amplitude * 0.5) + (i * (amplitude / particleCount));
            double x1 = radius * Math.cos(angle);
            double z1 = radius * Math.sin(angle);
            // Adding π places the second strand directly across the circle from the first, at the
            // same height.
            double x2 = radius * Math.cos(angle + Math.PI);
            double z2 = radius * Math.sin(angle + Math.PI);

            Location loc1 = baseLoc.clone().add(x1, y, z1);
            Location loc2 = baseLoc.clone().add(x2, y, z2);
            for (Player player : players) {
                sendEffect(player, loc1, amount);
                sendEffect(player, loc2, amount);
            }
        }
    }
}
