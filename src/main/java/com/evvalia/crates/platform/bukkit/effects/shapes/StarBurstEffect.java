/*
 * Draws five particles at one height above the location: a tip circling wide and a cross of four
 * points circling closer in. Each call to run advances the phase, derives all five positions from
 * it and sends them to each nearby player. It stops early when hasBox() is true or no players are
 * near.
 */
package com.evvalia.crates.platform.bukkit.effects.shapes;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;

public class StarBurstEffect extends ParticleEffect {

    private double phase = 0;
    private double radius = 0.9;
    private double orbitRadius = 0.55;
    private double height = 1.3;
    private double speed = 0.16;
    private int amount = 1;

    public StarBurstEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        super(id, particle, crateBlock, location, dustColor, dustSize);
    }

    @Override
    public void run() {
        if (hasBox()) return;

        Location baseLoc = this.location.clone();
        List<Player> players = nearbyPlayers(baseLoc);
        if (players.isEmpty()) return;

        phase += speed;
        // The tip circles at radius 0.9, its angle equal to the phase itself.
        double tipX = radius * Math.cos(phase);
        double tipZ = radius * Math.sin(phase);
        Location tip = baseLoc.clone().add(tipX, height, tipZ);

        // The four cross points share orbitAngle and sit a quarter turn apart at radius 0.55. They
        // turn 1.3 times as fast as the tip, so the tip drifts in and out of line with each of
        // them.
        double orbitAngle = phase * 1.3;
        Location left = baseLoc.clone().add(orbitRadius * Math.cos(orbitAngle), height, orbitRadius * Math.sin(orbitAngle));

        double rightAngle = orbitAngle + Math.PI / 2;
        Location right = baseLoc.clone().add(orbitRadius * Math.cos(rightAngle), height, orbitRadius * Math.sin(rightAngle));

        double frontAngle = orbitAngle + Math.PI;
        Location front = baseLoc.clone().add(orbitRadius * Math.cos(frontAngle), height, orbitRadius * Math.sin(frontAngle));

        double backAngle = orbitAngle + Math.PI * 1.5;
        Location back = baseLoc.clone().add(orbitRadius * Math.cos(backAngle), height, orbitRadius * Math.sin(backAngle));
        // All five points sit at height 1.3 and go to each player in a fixed order, five sends per
        // call.
        for (Player player : players) {
            sendEffect(player, tip, amount);
            sendEffect(player, left, amount);
            sendEffect(player, right, amount);
            sendEffect(player, front, amount);
            sendEffect(player, back, amount);
        }
    }
}
