package com.evvalia.crates.platform.bukkit.menu3;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A wand right-click on a block: lets the player pick the crate type to place there, replacing
 * the crate already at that block, if any.
 */
public class CratePlaceSession {

    final CrateManager crates;

    public CratePlaceSession(CrateManager crates) {
        this.crates = crates;
    }

    public void open(Player player, Block block, CrateBlock existingCrate) {
        new CrateSelectMenu(this, "Selecione uma caixa", existingCrate, player, block).open(player);
    }
}
