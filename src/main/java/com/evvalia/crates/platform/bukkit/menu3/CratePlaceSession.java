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

    final CrateManager storage;

    public CratePlaceSession(CrateManager storage) {
        this.storage = storage;
    }

    public void open(Player player, Block block, CrateBlock parent) {
        new CrateSelectMenu(this, "Selecione uma caixa", parent, player, block).open(player);
    }
}
