/*
 * Click callback that ties one reward tile in the paged reward menu to the reward it was built
 * for.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.plugins.platform.bukkit.resources.menu.ItemMenuClick;

import org.bukkit.event.inventory.InventoryClickEvent;

class RewardClickHandler
implements ItemMenuClick {
    final RewardPagesMenu menu;
    final BukkitPrize reward;

    RewardClickHandler(RewardPagesMenu rewardPagesMenu, BukkitPrize reward) {
        this.menu = rewardPagesMenu;
        this.reward = reward;
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // The click event itself is not inspected; any click opens this reward's edit menu for the
        // menu's crate.
        this.menu.openRewardMenu(this.menu.user, this.reward);
    }
}
