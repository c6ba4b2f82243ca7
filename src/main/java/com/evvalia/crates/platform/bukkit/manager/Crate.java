/*
 * Lists the crate opening animations with their display names. Each effect constant carries a
 * constructor reference that create calls to build the session. fromIndex maps a stored index to a
 * constant by shifting it up by one.
 */
package com.evvalia.crates.platform.bukkit.manager;

import com.evvalia.crates.platform.bukkit.animation.CrateSession;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.PickResult;
import com.evvalia.crates.platform.bukkit.effects.BlockCrateEffect;
import com.evvalia.crates.platform.bukkit.effects.BlockParticleEffect;
import com.evvalia.crates.platform.bukkit.effects.OrbitBlockEffect;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

// The animation of a crate type: -1 is the default opening, 0 a random one of the others
public enum Crate {

    DEFAULT("Padrão", null),
    RANDOM("Aleatória", null),
    RINGS("Anéis", BlockCrateEffect::new),
    SPIRAL("Espiral", BlockParticleEffect::new),
    ORBIT("Órbita", OrbitBlockEffect::new);

    @Getter
    private final String displayName;
    private final BlockActionFactory factory;

    Crate(String displayName, BlockActionFactory factory) {
        this.displayName = displayName;
        this.factory = factory;
    }

    public static Crate[] getAll() {
        return values();
    }

    public static Crate fromIndex(int index) {
        // Because of the shift by one, -1 gives DEFAULT, 0 RANDOM, 1 RINGS and 3 ORBIT, while -2
        // or 4 give null.
        int ordinal = index + 1;
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }

    public CrateSession create(Player player, Location location, BlockState blockState, CrateBlock crateBlock, PickResult pickResult) {
        // Builds the session through the constructor reference set for this constant.
        return factory.create(player, location, blockState, crateBlock, pickResult);
    }
}
