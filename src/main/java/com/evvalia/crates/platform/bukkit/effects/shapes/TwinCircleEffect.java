/*
 * Draws two circles of particles through the same centre above the location, one lying flat and
 * one standing upright, turning against each other. Each call to run advances the phase, builds
 * one point on each circle per index and sends both to every nearby player. It returns early when
 * hasBox() is true or no players are near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class TwinCircleEffect extends ParticleEffect {

    private double phase = 0;
    private double radius = 0.85;
    private double height = 1.25;
    private double speed = 0.15;
    private int particleCount = 16;
    private int amount = 1;

    public TwinCircleEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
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
            // Sixteen points sit 22.5° apart, and adding the phase turns the whole pattern on each
            // call.
            double angle = phase + i * (Math.PI * 2 / particleCount);
            Location loc1 = baseLoc.clone().add(
                    radius * Math.cos(angle),
                    height,
                    radius * Math.sin(angle)
            );

            // The second circle stands in the x-y plane with no z offset, and -angle runs it
            // against the flat one. Its height spans 1.25 ± 0.85, from 0.4 to 2.1.
            Location loc2 = baseLoc.clone().add(
                    radius * Math.cos(-angle),
                    height + radius * Math.sin(-angle),
                    0
            );
            for (Player player : players) {
                sendEffect(player, loc1, amount);
                sendEffect(player, loc2, amount);
            }
        }
    }
}
