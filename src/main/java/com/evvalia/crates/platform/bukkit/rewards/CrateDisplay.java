/*
 * Shows a crate block's reward in the world: the block is switched to the reward material, the
 * reward's effect is built and kept, and an armor stand wearing the reward item is spawned below
 * the block centre. show runs on construction and can be called again because it first clears the
 * previous stand and task; dispose clears them without showing again. A null reward leaves the
 * display inactive.
 */
package com.evvalia.crates.platform.bukkit.rewards;

import com.evvalia.plugins.platform.bukkit.resources.locations.LocationUtils;
import com.evvalia.plugins.platform.bukkit.resources.nms.entity.types.ArmorStand;
import com.cryptomorin.xseries.XBlock;
import com.cryptomorin.xseries.XMaterial;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.Effect;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class CrateDisplay {
    private final CrateBlock crateBlock;
    private final CrateReward reward;
    private final Block block;
    private ArmorStand armorStand;
    /**
     * -1 means no scheduled task, and cancelTask relies on that value.
     */
    private int taskId = -1;
    /**
     * Replaced on each show call with a fresh effect from the reward.
     */
    @Getter private Effect effect;

    /**
     * Create a display for the given block. If there is no reward,
     * then the display will be inactive.
     *
     * @param crateBlock The crate block
     * @param reward The reward
     * @param block The block
     */
    public CrateDisplay(CrateBlock crateBlock, CrateReward reward, Block block) {
        this.crateBlock = crateBlock;
        this.reward = reward;
        this.block = block;
        this.show();
    }

    public CrateBlock getCrateBlock() {
        return this.crateBlock;
    }

    public CrateReward getReward() {
        return this.reward;
    }

    public Block getBlock() {
        return this.block;
    }

    public ArmorStand getArmorStand() {
        return this.armorStand;
    }

    public void createEffect() {
        if (this.reward == null) {
            return;
        }
        // Each call asks the reward for a new effect bound to this crate block, replacing the
        // stored one.
        this.effect = this.reward.createReward(crateBlock);
    }

    public void show() {
        if (this.reward == null) return;
        // Clearing first keeps repeated show calls from leaving an earlier armor stand behind.
        this.clear();

        XMaterial displayMaterial = this.reward.getMaterial();
        if (displayMaterial != null) XBlock.setType(this.block, displayMaterial);
        this.updateEffect();

        ItemStack stack = this.reward.buildItemStack();
        // With no item stack the block and effect are still updated, but no stand is spawned and
        // the field stays null from clear.
        if (stack == null) return;

        this.armorStand = new ArmorStand();
        this.armorStand.setSmall(reward.isOneTime());
        this.armorStand.setHelmet(stack);

        Location blockLocation = LocationUtils.getCenterOf(crateBlock.getLocation(), true).clone();
        // One-time rewards get a small stand lowered by 1 from the centre; all others are lowered
        // by 1.7.
        blockLocation.add(0, this.reward.isOneTime() ? -1 : -1.7 , 0);
        this.armorStand.setLocation(blockLocation);

        this.armorStand.setRotateMode(ArmorStand.RotateMode.CONTINUOUS);
        this.armorStand.setRotating(this.reward.isGlobal());
        this.armorStand.setFloating(this.reward.isStackable());
        this.armorStand.spawn();
    }

    private void updateEffect() {
        this.createEffect();
    }

    private void cancelTask() {
        if (this.taskId == -1) {
            return;
        }
        Bukkit.getScheduler().cancelTask(this.taskId);
        // Reset so a second cancel or clear does nothing.
        this.taskId = -1;
    }

    private void clear() {
        this.cancelTask();
        if (this.armorStand != null) {
            this.armorStand.destroy();
            this.armorStand = null;
        }
    }

    public void dispose() {
        this.clear();
    }
}
