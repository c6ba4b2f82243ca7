/*
 * Checks one OrbitTask built around (10, 5, 10) with radius 2 and a quarter-turn angle step. The
 * test expects each run to move the hologram a quarter turn in the X-Z plane and the second run to
 * mark the orbit finished. A run after that must leave the hologram where it was, at the origin's
 * height.
 */
package com.evvalia.crates.platform.bukkit.animation.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalia.crates.platform.bukkit.animation.hologram.HologramItem;

import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class OrbitTaskTest {

    @Test
    void orbitTurnsAroundTheOriginAndStopsAtTheMaxAngleWhenLooping() {
        HologramItem hologram = new HologramItem(new ArrayList<>(), new Location(null, 0, 0, 0), null);
        OrbitTask orbit = OrbitTask.builder().origin(new Location(null, 10, 5, 10)).direction(new Vector(1, 0, 0))
                .startAngle(0).angleStep(Math.PI / 2).radius(2).hologram(hologram).maxAngle(1).loop(true).build();

        // First run: x stays 10 and z becomes 12, a point 2 blocks from the origin along z.
        orbit.run();
        assertEquals(10, hologram.getLocation().getX(), 1e-9);
        assertEquals(12, hologram.getLocation().getZ(), 1e-9);
        assertFalse(orbit.isFinished());

        // Second run: a quarter turn further, x = 10 - 2 = 8 and z back to 10.
        orbit.run();
        assertEquals(8, hologram.getLocation().getX(), 1e-9);
        assertEquals(10, hologram.getLocation().getZ(), 1e-9);
        assertTrue(orbit.isFinished());

        orbit.run();
        assertEquals(8, hologram.getLocation().getX(), 1e-9);
        assertEquals(5, hologram.getLocation().getY(), 1e-9);
    }
}
