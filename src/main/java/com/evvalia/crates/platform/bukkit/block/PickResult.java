/*
 * Pairs the CacheBox that asked for a pick with the chosen prize, which may be pickEntry's
 * fallback; getPlayer asks the box for its player on every call.
 */
package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.crates.platform.bukkit.cache.CacheBox;

import org.bukkit.entity.Player;

public class PickResult {
    private CacheBox box;
    private BukkitPrize entry;

    public PickResult(CacheBox box, BukkitPrize entry) {
        this.box = box;
        this.entry = entry;
    }

    public CacheBox getBox() {
        return box;
    }

    public Player getPlayer() {
        return this.box.getBukkitPlayer();
    }

    public BukkitPrize getEntry() {
        return entry;
    }

}
