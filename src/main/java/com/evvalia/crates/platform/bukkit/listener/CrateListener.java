/*
 * Handles player clicks in one interact handler, in order: clicks with the editor wand, then
 * clicks on a registered crate block, then right-clicks with a crate key anywhere else. On join
 * and quit it loads and unloads each player's key cache. On a crate, a left-click opens the paged
 * preview menu. A right-click pays with one held key or, failing that, one cached key, and then
 * opens the crate.
 */
package com.evvalia.crates.platform.bukkit.listener;

import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.core.platform.bukkit.manager.CacheManager;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.cache.CacheBox;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.crates.platform.bukkit.menu.CrateWandCommand;
import com.evvalia.crates.platform.bukkit.menu2.PaginatedCrateMenu;
import com.evvalia.crates.platform.bukkit.menu3.CratePlaceSession;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Player clicks on crate blocks (open with a key, preview), the editor wand, and each player's
 * key cache.
 */
public class CrateListener implements Listener {

    private final CrateManager crates;

    public CrateListener(CrateManager crates) {
        this.crates = crates;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        CacheUser.getCache(event.getPlayer(), CacheBox.class).load();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The cache is unloaded before the user is removed from the cache manager, while the user
        // can still be looked up.
        CacheUser.getCache(event.getPlayer(), CacheBox.class).unload();
        CacheManager.getInstance().removeUser(event.getPlayer());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        ItemStack item = event.getItem();
        Action action = event.getAction();

        // The wand branch needs a clicked block, a held item, the player in the wand set and an
        // item similar to the wand. It returns in every case, so wand clicks never reach crate
        // handling.
        if (block != null && item != null && CrateWandCommand.wandPlayers.contains(player)
                && CrateWandCommand.wandItem.isSimilar(item)) {
            event.setCancelled(true);
            if (action == Action.RIGHT_CLICK_BLOCK) {
                // findCrate returns null on a plain block, so the menu then places a new crate
                // instead of replacing one.
                new CratePlaceSession(crates).open(player, block, findCrate(block));
            } else if (action == Action.LEFT_CLICK_BLOCK) {
                CrateBlock crateBlock = findCrate(block);
                if (crateBlock != null) {
                    crateBlock.destroy(true);
                    player.sendMessage("§aCaixa removida.");
                }
            }
            return;
        }

        CrateBlock crateBlock = block == null ? null : findCrate(block);
        if (crateBlock == null) {
            // Keys are used on their crate only, never placed or used as plain items.
            if ((action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) && crates.isCrateItem(item)) {
                event.setCancelled(true);
            }
            return;
        }

        // Every click on a crate is cancelled, so the block itself is never opened or broken.
        event.setCancelled(true);
        CacheBox box = CacheUser.getCache(player, CacheBox.class);

        if (action == Action.LEFT_CLICK_BLOCK) {
            CacheUser.getCache(player).openMenu(new PaginatedCrateMenu(box, crateBlock,
                    crates.getPlugin().getPluginConfig("menus/inspect-menu.yml")));
            return;
        }

        // Any other action, such as a physical trigger, stays cancelled and does nothing more.
        if (action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (crateBlock.isInUse()) {
            player.sendMessage("§cEsta caixa já está em uso.");
            return;
        }

        CrateItem type = crateBlock.getCrate();
        // The held key is spent first, so an amount of 1 becomes 0. The cached count is checked
        // only when the held item does not match.
        if (crateBlock.matchesKey(item)) {
            item.setAmount(item.getAmount() - 1);
        } else if (box.hasAmount(type)) {
            // Same order as the remove-keys command: the cached count first, then storage.
            box.removeCount(type, 1);
            // Storage is updated off the main thread, but the cached count has already dropped, so
            // a second click sees the change at once.
            Bukkit.getScheduler().runTaskAsynchronously(crates.getPlugin().getHost(),
                    () -> crates.getStorage().removeAmount(player.getUniqueId(), type.getId(), 1));
        } else {
            player.sendMessage("§cVocê não possui uma chave desta caixa.");
            return;
        }

        crateBlock.open(box, false);
    }

    /**
     * Scans every active crate and returns the first whose isAt matches; null means there is no
     * crate at the block.
     */
    private CrateBlock findCrate(Block block) {
        for (CrateBlock crateBlock : crates.getActiveCrates()) {
            if (crateBlock.isAt(block.getLocation())) {
                return crateBlock;
            }
        }
        return null;
    }
}
