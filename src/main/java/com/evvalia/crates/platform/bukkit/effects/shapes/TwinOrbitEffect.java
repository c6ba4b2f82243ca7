/*
 * Each run call draws two points orbiting the crate at radius 0.7 on opposite sides, the trailing
 * one 0.25 lower, plus an eight-point ring at y+0.9 whose radius pulses while it turns the other
 * way. A single scratch Location is moved to each point in turn and sent to every qualifying
 * player before it moves again. Nothing is drawn, and the phase stays put, while the crate has a
 * box or no player qualifies.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class TwinOrbitEffect extends ParticleEffect {
    private double phase = 0.0D;
    private final double orbitRadius = 0.7D;
    private final double baseHeight = 1.45D;
    private final double speed = 0.16D;
    private final double drop = 0.25D;
    private final double secondaryRadius = 0.55D;
    private final int ringCount = 8;
    private final int amount = 1;
    private final Location orbit;
    public TwinOrbitEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
        // Built with the effect's world so the world check in sendEffect passes.
        this.orbit = new Location(location.getWorld(), 0.0D, 0.0D, 0.0D);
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
        double bob = Math.sin(this.phase * 0.9D) * 0.18D;
        yHover += bob;
        this.orbit.setX(x + this.orbitRadius * Math.cos(this.phase));
        this.orbit.setY(yHover);
        this.orbit.setZ(z + this.orbitRadius * Math.sin(this.phase));
        for (Player p : players) {
            sendEffect(p, this.orbit, this.amount);
        }
        // Adding pi puts the second point diametrically opposite the first.
        this.orbit.setX(x + this.orbitRadius * Math.cos(this.phase + Math.PI));
        this.orbit.setY(yHover - this.drop);
        this.orbit.setZ(z + this.orbitRadius * Math.sin(this.phase + Math.PI));
        for (Player p : players) {
            sendEffect(p, this.orbit, this.amount);
        }
        double ringScale = (Math.sin(this.phase * 0.8D) + 1.0D) / 2.0D;
        // ringScale runs from 0 to 1, so the radius pulses between 0.25 and 0.55; at phase 0.16
        // the scale is about 0.56 and the radius about 0.42.
        double ringRadius = 0.25D + 0.30000000000000004D * ringScale;
        double ringHeight = y + 0.8999999999999999D;
        for (long li = 0L; (int)(li >>> 32) < this.ringCount; li += 4294967296L) {
            double angle = -this.phase + (int)(li >>> 32) * 0.7853981633974483D;
            this.orbit.setX(x + ringRadius * Math.cos(angle));
            this.orbit.setY(ringHeight);
            this.orbit.setZ(z + ringRadius * Math.sin(angle));
            for (Player p : players) {
                sendEffect(p, this.orbit, this.amount);
            }
        }
    }
}
