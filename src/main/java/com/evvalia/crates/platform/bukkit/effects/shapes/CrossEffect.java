/*
 * Draws one animation frame per run call around the crate location: four arm tips in a fixed plus
 * sign that bob together, and an eight-point ring below them that turns as the phase grows. The
 * frame is skipped, and the phase left unchanged, while the crate block has a box or no player
 * passes nearbyPlayers, so the animation pauses instead of jumping ahead. One reusable Location is
 * moved to each point and sent before it moves again.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class CrossEffect extends ParticleEffect {
    private double phase = 0.0D;
    private final double armLength = 0.75D;
    private final double ringRadius = 0.55D;
    private final double speed = 0.12D;
    private final double baseHeight = 1.35D;
    private final double ringHeight = 0.95D;
    private final int ringCount = 8;
    private final int amount = 1;
    /**
     * Scratch location that carries the crate's world, so sendEffect's world check passes; each
     * point must be sent before the next set calls move it.
     */
    private final Location point;
    public CrossEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
        this.point = new Location(location.getWorld(), 0.0D, 0.0D, 0.0D);
    }
    @Override
    public void run() {
        if (hasBox()) return;
        List<Player> players = nearbyPlayers(this.location);
        if (players.isEmpty()) return;
        this.phase += this.speed;
        double x = this.location.getX();
        double y = this.location.getY();
        double z = this.location.getZ();
        double yHover = y + this.baseHeight;
        // The bob swings between -0.12 and +0.12, so the arm tips ride between y+1.23 and y+1.47.
        double bob = Math.sin(this.phase * 0.8D) * 0.12D;
        yHover += bob;
        this.point.setX(x + this.armLength);
        this.point.setY(yHover);
        this.point.setZ(z);
        for (Player p : players) {
            sendEffect(p, this.point, this.amount);
        }
        this.point.setX(x - this.armLength);
        this.point.setY(yHover);
        this.point.setZ(z);
        for (Player p : players) {
            sendEffect(p, this.point, this.amount);
        }
        this.point.setX(x);
        this.point.setY(yHover);
        this.point.setZ(z + this.armLength);
        for (Player p : players) {
            sendEffect(p, this.point, this.amount);
        }
        this.point.setX(x);
        this.point.setY(yHover);
        this.point.setZ(z - this.armLength);
        for (Player p : players) {
            sendEffect(p, this.point, this.amount);
        }
        // The index sits in the upper 32 bits of i, so adding 2^32 steps it from 0 to 7, and eight
        // steps of pi/4 close the circle; the negated phase turns the ring against the direction
        // of increasing angle.
        for (long i = 0L; (int)(i >>> 32) < this.ringCount; i += 4294967296L) {
            double angle = -this.phase + (int)(i >>> 32) * 0.7853981633974483D;
            this.point.setX(x + this.ringRadius * Math.cos(angle));
            this.point.setY(y + this.ringHeight);
            this.point.setZ(z + this.ringRadius * Math.sin(angle));
            for (Player p : players) {
                sendEffect(p, this.point, this.amount);
            }
        }
    }
}
