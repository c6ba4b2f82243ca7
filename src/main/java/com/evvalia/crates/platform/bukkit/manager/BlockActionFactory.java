/*
 * Defines a single-method callback that builds a CrateSession for a player acting on a crate
 * block, given its location, block state, crate and pick result.
 */
package com.evvalia.crates.platform.bukkit.manager;

import com.evvalia.crates.platform.bukkit.animation.CrateSession;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.PickResult;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface BlockActionFactory {
  CrateSession create(Player player, Location location, BlockState blockState, CrateBlock crateBlock, PickResult pick);
}
