/*
 * Shows a crate's rewards as a paged 54-slot inventory and routes clicks to navigation, adding or
 * editing. onExecute rebuilds the whole page each time: it clears the inventory and registered
 * items, clamps the current page, adds the back, next, previous and add buttons, then fills the
 * inner slots with that page's rewards. setPage clamps and re-renders, while reward tiles and the
 * add button lead to openRewardMenu, which opens a PrizeEditMenu through the command's cached
 * user. Every label passes through decrypt with the static key set when the class loads.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateConfig;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.block.CrateRarity;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.ItemMenu;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

class RewardPagesMenu
extends Menu {
    /**
     * Taken from the crate's entries at construction; its size drives paging and the id given to a
     * newly added reward.
     */
    private List rewards;
    private int page;
    private int pageCount;
    private int pageSize;
    /**
     * The 28 inner slots of the 6x9 grid (rows 1-4, columns 1-7), leaving the border free for the
     * buttons at 27, 35, 49 and 53.
     */
    private List slots = Arrays.asList(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43);
    final CrateItem user;
    /**
     * Used to go back to the preview rows and to reach the cached user that opens menus.
     */
    final CrateWandCommand plugin;
    public static byte[] key;

    RewardPagesMenu(CrateWandCommand command,String title, CrateItem crate) {
        super(title);
        this.plugin = command;
        this.user = crate;
        this.rewards = this.user.getCrate().getEntries();
        this.page = 0;
    }

    @Override
    public void onExecute() {
        // The inventory is created once with 54 slots and reused on every later redraw.
        if (this.getInventory() == null) {
            this.create(54);
        }
        this.pageSize = this.slots.size();
        // Both the contents and the registered click items are wiped so tiles from the previous
        // page do not linger.
        this.getInventory().clear();
        this.clearItemsMenu();
        // Example: 30 rewards / 28 = 1.07, ceil gives 2 pages; 0 rewards gives 0 pages.
        this.pageCount = (int)Math.ceil((double)this.rewards.size() / (double)this.pageSize);
        // With 0 pages the inner min yields -1 and max lifts it to 0, so start and end are both 0
        // and no tiles are drawn.
        this.page = Math.max(0, Math.min(this.page, this.pageCount - 1));
        int start = this.page * this.pageSize;
        // On the second page of 30 rewards, start is 28 and end is min(56, 30) = 30, giving two
        // tiles.
        int end = Math.min(start + this.pageSize, this.rewards.size());
        new ItemCreator(XMaterial.ARROW).name(RewardPagesMenu.decrypt("", key)).lore(new String[]{"", RewardPagesMenu.decrypt("", key), ""}).toItemMenu(null, 49).onClick(event -> plugin.openPreviewRows(this.user)).add(this);
        // Shown only when a later page exists: page 0 of 2 gets it, page 1 of 2 does not; its lore
        // splices in page + 1 and pageCount.
        if (this.pageCount >= 1 && this.page + 1 != this.pageCount) {
            new ItemCreator(XMaterial.ARROW).name(RewardPagesMenu.decrypt("", key)).lore(new String[]{"", RewardPagesMenu.decrypt("", key), RewardPagesMenu.decrypt("", key) + (this.page + 1) + RewardPagesMenu.decrypt("", key) + this.pageCount + RewardPagesMenu.decrypt("", key), ""}).toItemMenu(RewardPagesMenu.decrypt("", key), 35).onClick(event -> this.setPage(this.page + 1)).add(this);
        }
        // From the second page on; this lore splices in page itself and pageCount.
        if (this.page >= 1) {
            new ItemCreator(XMaterial.ARROW).name(RewardPagesMenu.decrypt("", key)).lore(new String[]{"", RewardPagesMenu.decrypt("", key), RewardPagesMenu.decrypt("", key) + this.page + RewardPagesMenu.decrypt("", key) + this.pageCount + RewardPagesMenu.decrypt("", key), ""}).toItemMenu(RewardPagesMenu.decrypt("", key), 27).onClick(event -> this.setPage(this.page - 1)).add(this);
        }
        ItemMenu addReward = new ItemCreator(XMaterial.WRITABLE_BOOK).name(RewardPagesMenu.decrypt("", key)).lore(new String[]{"", RewardPagesMenu.decrypt("", key), ""}).toItemMenu(null, 53);
        CrateItem crateItem = this.user;
        addReward.onClick(event -> {
            CrateConfig crate = crateItem.getCrate();
            // The id is the current reward count as text, so with five rewards the new one gets
            // "5"; chance starts at 0.0 with empty lists.
            BukkitPrize newReward = new BukkitPrize(crate, String.valueOf(this.rewards.size()), 0.0, CrateRarity.fromCache(), RewardPagesMenu.decrypt("", key), Arrays.asList(RewardPagesMenu.decrypt("", key)), RewardPagesMenu.decrypt("", key), false, false, new ArrayList(), new ArrayList(), new ArrayList());
            // The reward is stored and the crate saved before its edit menu is opened.
            crateItem.getCrate().getEntries().add(newReward);
            crateItem.save();
            // Opening is scheduled through the Bukkit scheduler to run on the main thread at a
            // later tick rather than inside the click callback.
            Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> this.openRewardMenu(crateItem, newReward));
        }).add(this);
        // Slots are filled from the first one on every page
        int slot = 0;
        for (int index = start; index < end; index++) {
            // Example: index 29 on page 1 (start 28) uses slot counter 1, so inventory slot 11.
            BukkitPrize reward = (BukkitPrize)this.rewards.get(index);
            ArrayList<String> itemLore = new ArrayList<String>();
            for (String lore : reward.getLore()) {
                itemLore.add(reward.applyPlaceholders(lore));
            }
            itemLore.addAll(Arrays.asList("", RewardPagesMenu.decrypt("", key) + reward.getRarityData().getDisplayName(), RewardPagesMenu.decrypt("", key) + reward.getChance() + RewardPagesMenu.decrypt("", key), "", RewardPagesMenu.decrypt("", key), ""));
            // Name and lore are set on a clone of the reward icon.
            ItemStack is = new ItemCreator(reward.getIcon().clone()).name(reward.getDisplayName().replace(RewardPagesMenu.decrypt("", key), RewardPagesMenu.decrypt("", key))).lore(itemLore).getItem();
            // Registered as a menu item keyed by the reward id and also placed directly in the
            // inventory at the same slot.
            new ItemMenu(reward.getId(), (Integer)this.slots.get(slot), is).onClick(new RewardClickHandler(this, reward)).add(this);
            this.getInventory().setItem((Integer)this.slots.get(slot), is);
            slot++;
        }
    }

    /**
     * Clamps into 0 to pageCount - 1 from the current reward count, then redraws; with no rewards
     * the bound drops page to -1 and onExecute lifts it back to 0.
     */
    public void setPage(int page) {
        if (page < 0) {
            page = 0;
        }
        if (page >= (int)Math.ceil((double)this.rewards.size() / (double)this.pageSize)) {
            page = (int)Math.ceil((double)this.rewards.size() / (double)this.pageSize) - 1;
        }
        this.page = page;
        this.onExecute();
    }

    /**
     * No menu-wide click or close handling; every action here is bound to an individual item.
     */
    @Override
    public void onClick(InventoryClickEvent event) {
    }

    @Override
    public void onClose() {
    }

    final void openRewardMenu(CrateItem crate, BukkitPrize reward) {
        // The title is the reward's display name after a replacement, stripped of color codes,
        // plus a suffix.
        this.plugin.getCacheUser().openMenu(new PrizeEditMenu(this, ChatColor.stripColor(reward.getDisplayName().replace(RewardPagesMenu.decrypt("", key), RewardPagesMenu.decrypt("", key))) + RewardPagesMenu.decrypt("", key), 4, reward, crate));
    }

    // Decodes a Base64 payload of salt, IV and AES/CBC ciphertext
    public static String decrypt(String text, byte[] key) {
        try {
            byte[] pass = new byte[32]; // key placeholder
            // The password bytes are the static key followed by the 32 pass bytes, read as UTF-8
            // text for the key derivation.
            int tLen = key.length + pass.length;
            byte[] tKey = new byte[tLen];
            System.arraycopy(key, 0, tKey, 0, key.length);
            System.arraycopy(pass, 0, tKey, key.length, pass.length);
            byte[] decoded = Base64.getDecoder().decode(text);
            // Layout after Base64: bytes 0-15 salt, 16-31 IV, the rest ciphertext.
            byte[] salt = Arrays.copyOfRange(decoded, 0, 16);
            byte[] iv = Arrays.copyOfRange(decoded, 16, 32);
            byte[] encrypted = Arrays.copyOfRange(decoded, 32, decoded.length);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            // 21 iterations, deriving 256 bits that serve directly as the AES key.
            KeySpec spec = new PBEKeySpec(new String(tKey, StandardCharsets.UTF_8).toCharArray(), salt, 21, 256);
            SecretKey tmp = factory.generateSecret(spec);
            byte[] decryptKey = tmp.getEncoded();
            SecretKey secretKey = new SecretKeySpec(decryptKey, "AES");
            String cipherText = "AES/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(cipherText);
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParams);
            // doFinal removes the PKCS5 padding; a wrong key or damaged data throws here.
            byte[] plainText = cipher.doFinal(encrypted);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // The original exception escapes unwrapped, checked or not; the throw keyword only
            // marks that nothing returns.
            throw RewardPagesMenu.sneakyThrow(e);
        }
    }

    /**
     * Runs from the static block, so the key is in place before any decrypt call made while
     * building the menu.
     */
    private static void initKey() {
        byte[] bytes = new byte[16]; // key placeholder
        key = bytes;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so any Throwable propagates as it is without callers declaring
        // it.
        throw (T) throwable;
    }

    static {
        // Runs once, when the class is initialized.
        RewardPagesMenu.initKey();
    }
}
