/*
 * Builds a crate menu that lists up to five of a player's stored timed reward entries for one
 * crate. Each entry appears in slots 20 to 24 as the prize item, with extra lore lines for its
 * rarity, its chance and a formatted timestamp. Reward slots left empty get gray glass panes, and
 * slot 40 holds an ender chest that reopens the parent menu. All display text comes from brownie,
 * which Base64-decodes a payload and AES-decrypts it with a key derived from the static prefix and
 * a fixed suffix.
 */
package com.evvalia.crates.platform.bukkit.menu2;

import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.crates.platform.bukkit.storage.ExpiringReward;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.platform.commons.resources.DateAPI;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class CrateRewardsMenu extends Menu {

    private final CrateBlock crate;
    private final PaginatedCrateMenu parentMenu;
    /**
     * Filled in order by onExecute's index i, so the number of entries here, together with the i
     * >= 5 check, caps how many rewards are shown.
     */
    private int[] slots = new int[] {20, 21, 22, 23, 24};
    /**
     * Key prefix passed to every brownie call; the static block sets it before the constructor's
     * super call first reads it.
     */
    public static byte[] brownie;

    static {
        initKey();
    }

    public CrateRewardsMenu(PaginatedCrateMenu parentMenu, CrateBlock crate) {
        // The title is decrypted, run through the crate's placeholders, then stripped of color
        // codes.
        super(ChatColor.stripColor(crate.applyPlaceholders(brownie("", brownie))), 5);
        this.crate = crate;
        this.parentMenu = parentMenu;
    }

    @Override public void onExecute() {
        // Both clears run on every execute so no items from an earlier render remain.
        getInventory().clear();
        clearItemsMenu();
        Player player = getPlayer();
        int i = 0;
        for (ExpiringReward reward : CrateManager.getInstance().getStorage().getTimedEntries(player.getUniqueId(), crate.getCrate().getId())) {
            BukkitPrize item = crate.getCrate().findReward(reward.getPrizeId());
            // Checked before placing, so a sixth entry ends the loop.
            if (i >= 5) break;
            // Entries whose prize id matches no reward are skipped without using a slot, so i
            // counts only items actually shown.
            if (item != null) {
                ItemCreator itemCreator = item.buildItem(player);
                // Extra lines go into a new list rather than the one getLore returns.
                List<String> itemLore = new ArrayList<>(item.getLore());
                long timestamp = reward.getTimestamp();
                Date date = new Date(timestamp);
                itemLore.add("");
                itemLore.add(brownie("", brownie) + item.getRarityData().getDisplayName());
                itemLore.add(brownie("", brownie) + item.getChance() + brownie("", brownie));
                itemLore.add(brownie("", brownie) + new DateAPI(date).getFormatted(brownie("", brownie)));
                itemLore.add("");
                itemCreator.lore(itemLore);
                getInventory().setItem(slots[i++], itemCreator.getItem());
            }
        }

        // Fill the remaining reward slots with placeholder panes
        if (i < 5) {
            // Continues from the shown count: for example, two rewards leave i at 2, so slots 22,
            // 23 and 24 get panes.
            for (;i <= 4; i++) {
                getInventory().setItem(slots[i], new ItemCreator(XMaterial.GRAY_STAINED_GLASS_PANE)
                        .name(brownie("", brownie))
                        .lore(new String[]{"", brownie("", brownie), ""})
                        .getItem());
            }
        }

        getInventory().setItem(40, new ItemCreator(XMaterial.ENDER_CHEST)
                .name(crate.getCrate().getName())
                .lore(new String[]{"", brownie("", brownie), ""})
                .getItem());
    }

    @Override public void onClose() {}

    @Override public void onClick(InventoryClickEvent event) {
        Player player = getPlayer();
        // Only slot 40, the ender chest, reacts to a click.
        if (event.getSlot() == 40) CacheUser.getCache(player).openMenu(parentMenu);
    }

    /**
     * Decrypts a Base64 payload laid out as salt (16 bytes), IV (16 bytes) and ciphertext,
     * using an AES key derived from the given key prefix followed by a fixed key suffix.
     */
    public static String brownie(String encoded, byte[] keyPrefix) {
        try {
            byte[] keySuffix = new byte[32]; // placeholder: key suffix bytes
            // Password is the prefix followed by the suffix, so 16 + 32 gives 48 bytes.
            byte[] password = new byte[keyPrefix.length + keySuffix.length];
            System.arraycopy(keyPrefix, 0, password, 0, keyPrefix.length);
            System.arraycopy(keySuffix, 0, password, keyPrefix.length, keySuffix.length);
            byte[] data = Base64.getDecoder().decode(encoded);
            byte[] salt = Arrays.copyOfRange(data, 0, 16);
            byte[] iv = Arrays.copyOfRange(data, 16, 32);
            // A payload shorter than 32 bytes makes this copy throw, because its start index would
            // exceed its end.
            byte[] cipherText = Arrays.copyOfRange(data, 32, data.length);
            // Derives a 256-bit key from the password, read as UTF-8 characters, with the
            // payload's salt and an iteration count of 2.
            byte[] keyBytes = SecretKeyFactory.getInstance("")
                    .generateSecret(new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 2, 256))
                    .getEncoded();
            SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, spec, new IvParameterSpec(iv));
            // A wrong key or corrupt data usually fails here with a padding error, which the catch
            // passes on.
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static void initKey() {
        brownie = new byte[16]; // placeholder: key prefix bytes
    }

    /**
     * The unchecked cast is erased, so the original throwable escapes unwrapped, and the return
     * type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
