/*
 * Draws a short five-point arc that circles the crate at radius 0.9 on each run call; each point
 * trails the one before by 0.18 rad and sits 0.06 lower, while the whole arc rises and falls.
 * Drawing and phase advance are skipped while the crate has a box or no player qualifies.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class SpiralEffect extends ParticleEffect {
    private double phase = 0.0D;
    private double radius = 0.9D;
    private double baseHeight = 1.2D;
    private double heightBob = 0.35D;
    private double speed = 0.2D;
    private int arms = 5;
    private double armSpacing = 0.18D;
    private int amount = 1;
    public SpiralEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }
    @Override
    public void run() {
        if (hasBox()) return;
        Location loc = this.location.clone();
        List<Player> players = nearbyPlayers(loc);
        if (players.isEmpty()) return;
        this.phase += this.speed;
        // The sine is shifted into 0..1, so the lead point's height ranges from 1.2 to 1.55 above
        // the location.
        double bob = (Math.sin(this.phase * 0.85D) + 1.0D) / 2.0D;
        double y = this.baseHeight + bob * this.heightBob;
        for (long i = 0L; (int)(i >>> 32) < this.arms; i += 4294967296L) {
            double angle = this.phase - (int)(i >>> 32) * this.armSpacing;
            double dx = this.radius * Math.cos(angle);
            double dz = this.radius * Math.sin(angle);
            // Index 4, the tail, lies 0.72 rad behind and 0.24 below the lead point.
            Location point = loc.clone().add(dx, y - (int)(i >>> 32) * 0.06D, dz);
            for (Player p : players) {
                sendEffect(p, point, this.amount);
            }
        }
    }
}
