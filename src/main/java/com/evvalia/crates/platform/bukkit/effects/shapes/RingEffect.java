/*
 * Draws two rings of sixteen points each above the crate on every run call, an outer ring of
 * radius 0.9 and a lower inner ring of radius 0.55, which spin in opposite directions and wobble
 * in opposite vertical directions. Nothing is drawn, and the phase does not advance, while the
 * crate has a box or no player qualifies.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class RingEffect extends ParticleEffect {
    private double phase = 0.0D;
    private double radius = 0.9D;
    private double innerRadius = 0.55D;
    private double baseHeight = 1.35D;
    private double speed = 0.16D;
    private int ringCount = 16;
    private int amount = 1;
    public RingEffect(String id, String particle, CrateBlock crateBlock, Location location) {
        super(id, particle, crateBlock, location);
    }
    public RingEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }
    @Override
    public void run() {
        if (hasBox()) return;
        // Points are built from further clones of this copy, so add never moves the stored
        // location.
        Location loc = this.location.clone();
        List<Player> players = nearbyPlayers(loc);
        if (players.isEmpty()) return;
        this.phase += this.speed;
        double wobble = Math.sin(this.phase * 0.7D) * 0.12D;
        for (long i = 0L; (int)(i >>> 32) < this.ringCount; i += 4294967296L) {
            double angle = this.phase + (int)(i >>> 32) * (6.283185307179586D / this.ringCount);
            double yA = this.baseHeight + wobble;
            // The inner ring sits 0.35 below the outer and moves against its wobble, so the
            // vertical gap swings between 0.11 and 0.59.
            double yB = this.baseHeight - 0.35D - wobble;
            double x = this.radius * Math.cos(angle);
            double z = this.radius * Math.sin(angle);
            // Negating and scaling the angle by 1.2 spins the inner ring backwards 1.2 times as
            // fast; for index 4 at phase 0.16 the outer angle is about 1.73 rad and the inner
            // about -2.08 rad.
            double ix = this.innerRadius * Math.cos(-angle * 1.2D);
            double iz = this.innerRadius * Math.sin(-angle * 1.2D);
            Location outer = loc.clone().add(x, yA, z);
            Location inner = loc.clone().add(ix, yB, iz);
            for (Player p : players) {
                sendEffect(p, outer, this.amount);
                sendEffect(p, inner, this.amount);
            }
        }
    }
}
