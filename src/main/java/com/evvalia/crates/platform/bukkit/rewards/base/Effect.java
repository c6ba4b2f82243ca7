/*
 * Base for crate reward effects, holding the id, particle name, crate block and location they are
 * drawn at, plus an active flag that starts false; subclasses supply run.
 */
package com.evvalia.crates.platform.bukkit.rewards.base;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;

public abstract class Effect {

    @Getter
    private String id;

    @Getter private String particle;

    @Getter
    private CrateBlock crateBlock;

    @Getter
    private Location location;

    @Setter @Getter
    private boolean active;

    public Effect(String id, String particle, CrateBlock crateBlock, Location location) {
        this.id = id;
        this.particle = particle;
        this.location = location;
        this.crateBlock = crateBlock;

        this.active = false;
    }

    public abstract void run();

}
