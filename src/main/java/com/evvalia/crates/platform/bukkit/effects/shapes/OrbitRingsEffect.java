/*
 * Draws an outer ring and an inner ring of particles that turn in opposite directions, each point
 * bobbing up and down. Each call to run advances the phase and works in absolute coordinates taken
 * from the location. It overwrites the single reused point for every position and sends it to each
 * nearby player. The method returns with no change when hasBox() is true or no players are near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class OrbitRingsEffect extends ParticleEffect {

    private double phase = 0;
    private final double outerRadius = 0.95;
    private final double innerRadius = 0.55;
    private final double baseHeight = 1.35;
    private final double lowerHeight = 0.95;
    private final double bobAmplitude = 0.14;
    private final double phaseSpeed = 0.13;
    private final int particleCount = 12;
    private final int amount = 1;

    /**
     * This one Location is overwritten for every particle instead of making a new one per point.
     * Its world always stays that of the location.
     */
    private final Location point;

    public OrbitRingsEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
        this.point = new Location(location.getWorld(), 0, 0, 0);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        List<Player> players = nearbyPlayers(this.location);
        if (players.isEmpty()) return;

        phase += phaseSpeed;
        double px = this.location.getX();
        double py = this.location.getY();
        double pz = this.location.getZ();

        // Twelve indices 30° apart, each producing one upper and one lower point, so each player
        // gets 24 sends per call.
        for (int i = 0; i < particleCount; i++) {
            double angle = i * (Math.PI * 2 / particleCount);
            double angleOffset = phase + angle;

            // The upper ring bobs with sin and the lower ring with cos of the same angle, so the
            // two rise and fall a quarter cycle apart.
            double upperY = py + baseHeight + Math.sin(phase + angle) * bobAmplitude;
            double upperX = px + outerRadius * Math.cos(angleOffset);
            double upperZ = pz + outerRadius * Math.sin(angleOffset);
            // The upper position must be sent before the fields are overwritten for the lower ring
            // below, since both use the same point object.
            point.setX(upperX);
            point.setY(upperY);
            point.setZ(upperZ);
            for (Player player : players) {
                sendEffect(player, point, amount);
            }

            // Negating phase turns the inner ring the opposite way to the outer one. At phase 0
            // both rings line up.
            double lowerAngle = -phase + angle;
            // The inner ring centres at 0.95 above the location, 0.4 below the outer ring's 1.35.
            double lowerY = py + lowerHeight + Math.cos(phase + angle) * bobAmplitude;
            double lowerX = px + innerRadius * Math.cos(lowerAngle);
            double lowerZ = pz + innerRadius * Math.sin(lowerAngle);
            point.setX(lowerX);
            point.setY(lowerY);
            point.setZ(lowerZ);
            for (Player player : players) {
                sendEffect(player, point, amount);
            }
        }
    }
}
