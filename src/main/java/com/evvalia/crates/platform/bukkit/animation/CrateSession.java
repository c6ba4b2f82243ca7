/*
 * Base class for one crate opening, shared by the animation subclasses that implement
 * runAnimation. startAnimation hands out the reward on the server's main thread: it sends the
 * broadcast or prize lines, gives items and runs console commands. With animateLoop set it closes
 * the chest and releases the box at once. Otherwise it opens the chest and spawns a floating prize
 * display that a per-tick ParticleTask keeps facing the player. After 80 ticks one delayed task
 * undoes all of it, and chest open and close packets are only sent when the block type name
 * contains CHEST.
 */
package com.evvalia.crates.platform.bukkit.animation;

import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.PickResult;
import com.evvalia.crates.platform.bukkit.block.RewardItem;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.platform.bukkit.loader.BukkitLoaderInterface;
import com.evvalia.plugins.platform.bukkit.resources.BukkitVersion;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.locations.LocationUtils;
import com.evvalia.plugins.platform.bukkit.resources.nms.entity.types.ArmorStand;
import com.evvalia.plugins.platform.bukkit.resources.nms.entity.types.FakeItem;
import com.evvalia.plugins.platform.bukkit.resources.packet.PacketUtils;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.cryptomorin.xseries.XSound;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public abstract class CrateSession {

    final BukkitLoaderInterface loader = LeafCratesBase.getInstance().getHost();
    final Player player;
    final Location location;
    /**
     * Keeps the block location as passed in, before the centering shift applied to location.
     */
    private final Location baseLocation;
    private final BlockState blockState;
    final CrateBlock controller;
    private final PickResult crateData;
    /**
     * Raw list returned by getViewers as List<Player>, so every element must be a Player or the
     * for-each loops fail with a ClassCastException.
     */
    private List viewers;

    public CrateSession(Player player, List viewers, Location location, BlockState blockState, CrateBlock controller, PickResult crateData) {
        this.player = player;
        this.blockState = blockState;
        this.baseLocation = location.clone();
        // Moves to the block's horizontal centre and half a block down; a block at (10, 64, 20)
        // gives (10.5, 63.5, 20.5), the base for sounds, particles and the prize height.
        this.location = location.clone().add(0.5, 0, 0.5).subtract(0, 0.5, 0);
        this.viewers = viewers;
        this.controller = controller;
        this.crateData = crateData;
    }

    public List<Player> getViewers() {
        return viewers;
    }

    public PickResult getCrateData() {
        return crateData;
    }

    /**
     * The sound depends only on isSpecialBlock, while the packets depend only on the block type,
     * so a special non-chest block still plays the open sound.
     */
    public void openChest() {
        if (controller.isSpecialBlock()) {
            playSound(XSound.BLOCK_CHEST_OPEN);
        }

        if (!blockState.getType().name().contains("CHEST")) return;
        for (Player viewer : this.getViewers()) {
            sendChestOpenPacket(viewer);
        }
    }

    private void sendChestOpenPacket(Player player) {
        // Re-checks the type so this helper stays a no-op for non-chest blocks even if called
        // without openChest's guard.
        if (!blockState.getType().name().contains("CHEST")) return;
        PacketUtils.getInstance().sendChestStatusPacket(player, PacketUtils.ChestStatus.OPEN, blockState.getBlock());
    }

    /**
     * Runs in the delayed teardown after endForViewers, so each viewer is switched back to the
     * open view.
     */
    private void resetViewers() {
        for (Player viewer : this.getViewers()) {
            controller.showOpenTo(viewer);
        }
    }

    private void notifyViewers() {
        // The third argument is always null here.
        for (Player viewer : this.getViewers()) controller.showClosedTo(this.player, viewer, null);
    }


    public void startForViewers() {
        for (Player viewer : this.getViewers()) {
            controller.hideOpenFrom(viewer);
        }
    }

    public void endForViewers() {
        for (Player viewer : this.getViewers()) {
            controller.hideClosedFrom(viewer);
        }
    }

    /**
     * With autoSave off the sound plays at the crate location; with it on, only the opening player
     * hears it.
     */
    public void playSound(XSound sound) {
        if (!DefaultSettings.autoSave.get()) {
            sound.play(location);
        } else {
            sound.play(player);
        }
    }

    public void closeChest() {
        if (controller.isSpecialBlock()) {
            playSound(XSound.BLOCK_CHEST_CLOSE);
        }

        if (!blockState.getType().name().contains("CHEST")) return;
        for (Player viewer : this.getViewers()) {
            sendChestClosePacket(viewer);
        }
    }

    private void sendChestClosePacket(Player player) {
        if (!blockState.getType().name().contains("CHEST")) return;
        PacketUtils.getInstance().sendChestStatusPacket(player, PacketUtils.ChestStatus.CLOSED, blockState.getBlock());
    }

    public abstract void runAnimation();

    public void start() {
        startAnimation(false);
    }

    /**
     * animateLoop true skips the chest opening, the prize display and the 80-tick cleanup. false
     * runs all three.
     */
    public void startAnimation(boolean animateLoop) {
        PluginConfig config = LeafCratesBase.getInstance().getMessages();
        // All reward and display work is deferred to a main-thread task, so this method itself
        // returns right away.
        Bukkit.getScheduler().runTask(loader, () -> {
            List broadcastLines = crateData.getEntry().getBroadcast();
            if (broadcastLines != null && !broadcastLines.isEmpty()) {
                for (String broadcast : (List<String>) broadcastLines) {
                    String text = StringUtils.replace(player, broadcast, true);
                    text = controller.formatText(player, text, crateData.getEntry());
                    // When broadcastToServer is off, the lines only reach players in the crate's
                    // world.
                    if (DefaultSettings.broadcastToServer.get()) {
                        Bukkit.broadcastMessage(text);
                    } else {
                        for (Player onlinePlayer : this.location.getWorld().getPlayers()) {
                            onlinePlayer.sendMessage(text);
                        }
                    }
                }
            }

            // the prize message is only sent when there is no broadcast
            if (broadcastLines == null || broadcastLines.isEmpty()) {
                for (String message : config.getStringList("prize")) {
                    String text = StringUtils.replace(player, message, true);
                    text = controller.formatText(player, text, crateData.getEntry());
                    player.sendMessage(text);
                }
            }

            CacheUser user = CacheUser.getCache(player);

            for (RewardItem rewardItem : (List<RewardItem>) crateData.getEntry().getItems()) {
                ItemCreator itemCreator = rewardItem.getItemCreator();
                // Rewards without an item creator or item are skipped and not given.
                if (itemCreator == null || itemCreator.getItem() == null) continue;
                user.giveItem(rewardItem.getItemCreator().getItem());
            }

            for (String command : crateData.getEntry().getCommands(player)) {
                String text = StringUtils.replace(player, command, true);
                text = controller.formatText(player, text, crateData.getEntry());
                // Commands run as the console sender, so they are not limited by the player's
                // permissions.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), text);
            }

            if (animateLoop) {
                // Teardown happens immediately: the box is cleared on the controller before being
                // released.
                playSound(XSound.ENTITY_FIREWORK_ROCKET_LAUNCH);
                closeChest();
                controller.setBox(null);
                crateData.getBox().release(controller);
                return;
            }

            openChest();
            playSound(XSound.ENTITY_FIREWORK_ROCKET_LAUNCH);

            notifyViewers();

            ItemStack icon = crateData.getEntry().getIcon();
            if (icon == null) {
                // A nether star is shown when the entry has no icon.
                icon = new ItemStack(Material.NETHER_STAR);
            }

            // prizeHeight is added to the centred location's y, so a setting of 1.5 with location
            // y 63.5 puts the prize at y 65.0 before getCenterOf.
            Location prizeLocation = LocationUtils.getCenterOf(this.location.clone().add(0, DefaultSettings.prizeHeight.get(), 0), false);
            Location facingLocation = lookAt(prizeLocation, player);

            ArmorStand stand = null;
            FakeItem item = null;

            // From 1.9 the icon is a small hidden armor stand's helmet; older servers show a fake
            // dropped item, and only the chosen one is non-null.
            if (BukkitVersion.v1_9.isNewerOrEqual()) {
                stand = new ArmorStand();
                stand.setSmall(true);
                stand.setHided(true);
                stand.setHelmet(icon);
                for (Player viewer : this.getViewers()) {
                    stand.getViewers().add(viewer.getUniqueId());
                }
                stand.setLocation(facingLocation);
                stand.spawn();
                stand.setFloating(true);
            } else {
                item = new FakeItem(icon);
                item.setLocation(facingLocation);
                item.setHided(true);
                for (Player viewer : this.getViewers()) {
                    item.getViewers().add(viewer.getUniqueId());
                }
                item.spawn();
            }

            // Runs every tick from now on; the task id is kept so the delayed teardown can stop
            // it.
            final int taskId = new ParticleTask(this, stand, prizeLocation, item, PacketUtils.getInstance()).runTaskTimer(loader, 0, 1).getTaskId();

            // Effectively final copies so the delayed lambda can capture whichever display was
            // created.
            FakeItem finalItem = item;
            ArmorStand finalStand = stand;
            // 80 ticks is about four seconds at 20 ticks per second; the particle task is
            // cancelled before the box is released.
            Bukkit.getScheduler().runTaskLater(loader, () -> {
                closeChest();
                endForViewers();
                resetViewers();
                if (finalStand != null) finalStand.destroy();
                if (finalItem != null) finalItem.destroy();
                controller.setBox(null);
                Bukkit.getScheduler().cancelTask(taskId);
                crateData.getBox().release(controller);
            }, 80L);
        });
    }

    /**
     * Returns a copy oriented toward the player's eye. A null argument returns the location
     * unchanged, and a point within 0.001 blocks of the eye keeps its old direction because the
     * vector is too short to aim with.
     */
    public static Location lookAt(Location location, Player player) {
        if (location == null || player == null) return location;
        Location copy = location.clone();
        Vector dir = player.getEyeLocation().toVector().subtract(copy.toVector());
        if (dir.lengthSquared() < 1.0E-6) return copy;
        copy.setDirection(dir);
        return copy;
    }
}
