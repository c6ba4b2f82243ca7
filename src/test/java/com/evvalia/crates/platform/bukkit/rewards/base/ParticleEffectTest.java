/*
 * Checks that parseColor turns six hex digits, with or without a leading # or surrounding spaces,
 * into an RGB int, and gives null for null, short or non-hex input.
 */
package com.evvalia.crates.platform.bukkit.rewards.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ParticleEffectTest {

    @Test
    void parseColorReadsSixHexDigitsWithOrWithoutHash() {
        assertEquals(0xFF8800, ParticleEffect.parseColor("#FF8800"));
        assertEquals(0x00aa11, ParticleEffect.parseColor(" 00aa11 "));
        // Here the sign counts among the six characters: -00001 is expected to give 0xFFFFFF, the
        // low 24 bits of -1.
        assertEquals(0xFFFFFF, ParticleEffect.parseColor("-00001"));
        assertNull(ParticleEffect.parseColor(null));
        assertNull(ParticleEffect.parseColor("#FFF"));
        assertNull(ParticleEffect.parseColor("GGGGGG"));
    }
}
