/*
 * Draws two rings of particles around the location: an outer ring and an inner ring that turn in
 * opposite directions while each point bobs up and down. Each call to run advances a shared phase
 * and sends both rings to every player from nearbyPlayers. It returns without sending anything,
 * and without moving the phase, when hasBox() is true or the player list is empty.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class CounterSpiralEffect extends ParticleEffect {

    /**
     * Advanced only on calls that get past both early returns, so the motion pauses rather than
     * jumps while no one is near.
     */
    private double phase = 0;
    private double outerRadius = 0.95;
    private double innerRadius = 0.55;
    private double height = 1.35;
    private double bobAmplitude = 0.18;
    private double speed = 0.14;
    private int particleCount = 14;
    private int amount = 1;

    public CounterSpiralEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        Location baseLoc = this.location.clone();
        List<Player> players = nearbyPlayers(baseLoc);
        if (players.isEmpty()) return;

        phase += speed;
        // With 14 points, ring positions sit 2π/14, about 0.449 rad, apart, and each pass sends
        // two points, so each player gets 28 per call.
        for (int i = 0; i < particleCount; i++) {
            double angle = i * (Math.PI * 2 / particleCount);
            double upperY = height + Math.sin(phase + angle) * bobAmplitude;
            Location upper = baseLoc.clone().add(
                    outerRadius * Math.cos(phase + angle),
                    upperY,
                    outerRadius * Math.sin(phase + angle)
            );

            // The inner ring centres at 0.9, which is 0.45 below the outer ring. It turns with
            // -phase, but its bob uses cos of the outer ring's angle, so it rises and falls a
            // quarter cycle ahead of the outer ring.
            double lowerY = height - 0.45 + Math.cos(phase + angle) * bobAmplitude;
            Location lower = baseLoc.clone().add(
                    innerRadius * Math.cos(-phase + angle),
                    lowerY,
                    innerRadius * Math.sin(-phase + angle)
            );
            for (Player player : players) {
                sendEffect(player, upper, amount);
                sendEffect(player, lower, amount);
            }
        }
    }
}
