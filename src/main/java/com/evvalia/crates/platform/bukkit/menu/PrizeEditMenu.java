/*
 * Builds and runs an inventory editor for one crate prize, opened from the reward pages menu,
 * whose plugin, player and cache user it borrows. onExecute redraws every slot from the prize's
 * current state and is called again after each change, so no slot is patched piecewise. onClick
 * dispatches by slot: toggles and icon swaps change the prize in memory, while the name and chance
 * prompts close the inventory, save, and reopen the reward menu on the main thread. Other edits
 * are saved when the menu closes, unless the prize was deleted through the barrier. Fixed label
 * text comes from decrypt with the shared static key.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.plugins.platform.bukkit.resources.BukkitSerialization;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.ItemMenu;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.platform.commons.resources.player.InteractiveSession;
import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.block.CrateRarity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

class PrizeEditMenu extends Menu {
    // Remaining clicks on the barrier before the prize is deleted
    int amount = 3;
    /**
     * Position in entries of the prize's current rarity; the rarity button advances from here.
     */
    int selectedIndex = 0;
    /**
     * Maps indices 0..n-1 to cached rarities in the cache map's iteration order; filled on the
     * first render and reused afterwards so indices stay stable across redraws.
     */
    HashMap entries = new HashMap();
    final BukkitPrize prize;
    final CrateItem crate;
    /**
     * Parent menu; its plugin field supplies the player, crate manager and cache user, and its
     * openRewardMenu is used to come back after prompts.
     */
    final RewardPagesMenu session;

    PrizeEditMenu(RewardPagesMenu rewardMenu, String title, int size, BukkitPrize prize, CrateItem crate) {
        super(title, size);
        this.session = rewardMenu;
        this.prize = prize;
        this.crate = crate;
    }

    @Override
    public void onExecute() {
        this.cancelAwayClick = false;

        // Only the first render fills the map; later calls skip this, so a redraw cannot renumber
        // rarities.
        if (this.entries.isEmpty()) {
            int i = 0;

            for (CrateRarity rarity : this.session.plugin.crateManager.getRarityCache().asMap().values()) {
                this.entries.put(i++, rarity);
            }
        }

        // Matches by reference, so selectedIndex moves only when the prize holds the same
        // CrateRarity instance as the cache; if none matches, the previous index is kept.
        for (int i = 0; i <= this.entries.size() - 1; i++) {
            if (this.entries.get(i) == this.prize.getRarityData()) {
                this.selectedIndex = i;
                break;
            }
        }

        // Slot 10 shows a clone of the prize icon, so labelling it leaves the prize's own
        // ItemStack untouched; part of the lore switches text on isGlow.
        this.setItem(10, new ItemCreator(this.prize.getIcon().clone()).name(decrypt("", key)).lore(new String[]{"", decrypt("", key), decrypt("", key), "", decrypt("", key) + (this.prize.isGlow() ? decrypt("", key) : decrypt("", key)) + decrypt("", key)}));

        this.setItem(11, new ItemCreator(XMaterial.NAME_TAG).name(this.prize.getDisplayName().replace(decrypt("", key), decrypt("", key))).lore(new String[]{"", decrypt("", key), ""}).getItem());

        ArrayList list = new ArrayList();
        list.add("");
        list.add(decrypt("", key));

        // Placeholders are applied before hex colours, so colour codes inside substituted values
        // are converted too.
        for (String s : this.prize.getLore()) {
            list.add(decrypt("", key) + StringUtils.applyHex(this.prize.applyPlaceholders(s)));
        }

        list.add("");
        list.add(decrypt("", key));
        list.add("");

        this.setItem(12, new ItemCreator(XMaterial.PAPER).name(decrypt("", key)).lore(list).getItem());

        this.setItem(13, new ItemCreator(XMaterial.GOLD_NUGGET).name(decrypt("", key)).lore(new String[]{"", decrypt("", key) + this.prize.getChance() + decrypt("", key), "", decrypt("", key), ""}).getItem());

        ArrayList commands = new ArrayList();
        commands.add("");
        commands.add(decrypt("", key));

        for (String command : this.prize.getCommands(null)) {
            commands.add(decrypt("", key) + command);
        }

        commands.add("");
        commands.add(decrypt("", key));
        commands.add("");
        this.setItem(14, new ItemCreator(XMaterial.WRITABLE_BOOK).name(decrypt("", key)).lore(commands).getItem());
        this.setItem(15, new ItemCreator(XMaterial.CHEST).name(decrypt("", key)).lore(new String[]{"", decrypt("", key) + this.prize.getItems().size(), "", decrypt("", key), ""}).getItem());
        ItemMenu iconMenu = (new ItemCreator(XMaterial.EMERALD)).name(decrypt("", key)).lore(new String[]{"", decrypt("", key) + this.prize.getRarityData().getDisplayName(), "", decrypt("", key), ""}).toItemMenu((String)null, 16);
        // Cycles to the next rarity, wrapping around to the first one
        (iconMenu.onClick(e -> {
            // Example with three rarities: from index 2, idx becomes 3, which is not below size 3,
            // so it wraps to 0; the redraw then finds the new rarity and updates selectedIndex.
            int idx = this.selectedIndex + 1;
            if (idx >= this.entries.size()) {
                idx = 0;
            }

            this.prize.setRarity((CrateRarity) this.entries.get(idx));
            this.onExecute();
        })).add(this);

        // Back button in slot 31 returns to the crate's preview.
        ItemMenu back = (new ItemCreator(XMaterial.ARROW)).name(decrypt("", key)).lore(new String[]{"", decrypt("", key), ""}).toItemMenu((String)null, 31);
        (back.onClick(e -> this.session.plugin.openPreview(this.crate))).add(this);
        boolean state = this.prize.isBroadcastEnabled();
        // Broadcast toggle in slot 34: material and status texts all come from the same state
        // snapshot, and a click flips the flag and then redraws.
        ItemMenu dyeItem = (new ItemCreator(state ? XMaterial.LIME_DYE : XMaterial.RED_DYE)).name(decrypt("", key)).lore(new String[]{"", decrypt("", key) + (state ? decrypt("", key) : decrypt("", key)), "", decrypt("", key), decrypt("", key), "", decrypt("", key) + (state ? decrypt("", key) : decrypt("", key)), ""}).toItemMenu(decrypt("", key), 34);
        (dyeItem.onClick(e -> {
            this.prize.setBroadcastEnabled(!this.prize.isBroadcastEnabled());
            this.onExecute();
        })).add(this);
        // Wording depends on how many clicks remain: one form when two or more are left, another
        // at one; the plural choice below follows amount > 1.
        String action = this.amount >= 2 ? decrypt("", key) : decrypt("", key);
        // Placed straight into the inventory instead of as an ItemMenu, so its clicks reach the
        // slot 35 branch of onClick rather than a handler of its own.
        this.getInventory().setItem(35, (new ItemCreator(XMaterial.BARRIER)).name(decrypt("", key)).lore(new String[]{"", decrypt("", key) + action + this.amount + decrypt("", key) + (this.amount > 1 ? decrypt("", key) : decrypt("", key)) + decrypt("", key), decrypt("", key), decrypt("", key)}).getItem());
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Each click counts amount down; starting from 3, the third click reaches 0 and deletes
        // the prize, while the first two only redraw the warning.
        if (e.getSlot() == 35) {
            --this.amount;
            if (this.amount <= 0) {
                this.session.plugin.player.sendMessage(decrypt("", key) + this.prize.getDisplayName() + decrypt("", key));
                // Detaches the prize from the crate's entry list and then calls remove on it.
                this.crate.getCrate().getEntries().remove(this.prize);
                this.prize.remove();
                this.session.plugin.player.closeInventory();
                // Opening the preview is deferred with runTask to a later tick on the main thread,
                // after the close above; the return skips redrawing a menu that is gone.
                Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                    this.session.plugin.openPreview(this.crate);
                });
                return;
            }

            this.onExecute();
        }

        if (e.getSlot() == 10) {
            // Right click toggles glow; any other click tries to take a new icon.
            if (e.isRightClick()) {
                this.prize.setGlow(!this.prize.isGlow());
                this.onExecute();
            } else {
                ItemStack cursor = e.getCursor();
                ItemStack current = e.getCurrentItem();
                ItemStack given = null;
                // An item on the cursor wins; otherwise a shift-move (MOVE_TO_OTHER_INVENTORY) of
                // a non-air item supplies the icon. Clicks with only air leave given null and
                // change nothing.
                if (cursor != null && cursor.getType() != Material.AIR) {
                    given = cursor.clone();
                } else if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && current != null && current.getType() != Material.AIR) {
                    given = current.clone();
                }

                if (given != null) {
                    // Stored as Base64 of a one-element ItemStack array; the cursor is cleared and
                    // a clone is handed back through giveItem, so the player keeps the item used
                    // as the icon.
                    this.prize.setMaterial(BukkitSerialization.itemStackArrayToBase64(new ItemStack[]{given}));
                    e.setCursor(null);
                    this.session.plugin.getCacheUser().giveItem(new ItemStack[]{given.clone()});
                    this.onExecute();
                }
            }
        }

        if (e.getSlot() == 11) {
            // The inventory is closed so the player can answer the prompt; every outcome,
            // accepted, cancel word or the second callback, reopens the reward menu through
            // runTask on the main thread.
            this.session.plugin.player.closeInventory();
            InteractiveSession.prompt(this.session.plugin.player, Arrays.asList("", decrypt("", key), decrypt("", key), ""), (input) -> {
                // Input equal, ignoring case, to either of two decrypted words counts as a cancel
                // and leaves the name unchanged.
                if (!input.equalsIgnoreCase(decrypt("", key)) && !input.equalsIgnoreCase(decrypt("", key))) {
                    this.prize.setDisplayName(input);
                    this.prize.save();
                    Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                        this.session.openRewardMenu(this.crate, this.prize);
                    });
                } else {
                    Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                        this.session.openRewardMenu(this.crate, this.prize);
                    });
                }

            }, () -> {
                Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                    this.session.openRewardMenu(this.crate, this.prize);
                });
            });
        }

        // Lore, commands and items are edited in child menus that receive this menu, titled from
        // the display name with colour codes stripped.
        if (e.getSlot() == 12) {
            this.session.plugin.getCacheUser().openMenu(new LoreEditorMenu(this, ChatColor.stripColor(this.prize.getDisplayName().replace(decrypt("", key), decrypt("", key)) + decrypt("", key))));
            return;
        }

        if (e.getSlot() == 13) {
            this.session.plugin.player.closeInventory();
            InteractiveSession.prompt(this.session.plugin.player, Arrays.asList("", decrypt("", key), decrypt("", key)), (input) -> {
                if (!input.equalsIgnoreCase(decrypt("", key)) && !input.equalsIgnoreCase(decrypt("", key))) {
                    try {
                        // Two replacements normalise the text before parsing; a parse failure
                        // lands in the catch below and shows an error message.
                        double value = Double.parseDouble(input.replace(decrypt("", key), "").replace(decrypt("", key), decrypt("", key)));
                        // Accepted range is above 0 up to 100 inclusive: 0 and 100.5 are rejected,
                        // 100 is accepted.
                        if (value <= 0.0 || value > 100.0) {
                            this.session.plugin.player.sendMessage(decrypt("", key));
                            Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                                this.session.openRewardMenu(this.crate, this.prize);
                            });
                            return;
                        }

                        this.prize.setChance(value);
                        this.prize.save();
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                            this.session.openRewardMenu(this.crate, this.prize);
                        });
                    } catch (Exception ex) {
                        this.session.plugin.player.sendMessage(decrypt("", key));
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                            this.session.openRewardMenu(this.crate, this.prize);
                        });
                    }

                } else {
                    Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                        this.session.openRewardMenu(this.crate, this.prize);
                    });
                }
            }, () -> {
                Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> {
                    this.session.openRewardMenu(this.crate, this.prize);
                });
            });
            return;
        }

        if (e.getSlot() == 14) {
            this.session.plugin.getCacheUser().openMenu(new CommandListMenu(this, ChatColor.stripColor(this.prize.getDisplayName().replace(decrypt("", key), decrypt("", key))) + decrypt("", key)));
            return;
        }

        if (e.getSlot() == 15) {
            // Unlike the other child menus, the item menu also receives the click event.
            this.session.plugin.getCacheUser().openMenu(new ItemReturnMenu(this, ChatColor.stripColor(this.prize.getDisplayName().replace(decrypt("", key), decrypt("", key)) + decrypt("", key)), e));
        }

    }

    /**
     * Rarity, glow, icon and broadcast changes are made only in memory, so this save persists
     * them; a removed prize is not saved again.
     */
    public void onClose() {
        if (!this.prize.isRemoved()) {
            this.prize.save();
        }

    }

    // Decodes salt, IV and ciphertext from the Base64 input and decrypts it with a PBKDF-derived AES key
    @SneakyThrows
    public static String decrypt(String encrypted, byte[] keyPart) {
        // Placeholder for the secret key suffix
        byte[] s = new byte[32];
        // Key material is keyPart followed by the 32-byte suffix; with the 16-byte static key that
        // is 48 bytes.
        byte[] keyBytes = new byte[keyPart.length + s.length];
        System.arraycopy(keyPart, 0, keyBytes, 0, keyPart.length);
        System.arraycopy(s, 0, keyBytes, keyPart.length, s.length);
        String encoded = encrypted;
        byte[] d = Base64.getDecoder().decode(encoded);
        // Decoded layout is 16 bytes of salt, 16 bytes of IV, then ciphertext; an 80-byte input
        // leaves 48 bytes of ciphertext, a multiple of the 16-byte AES block as CBC needs.
        byte[] salt = Arrays.copyOfRange(d, 0, 16);
        byte[] iv = Arrays.copyOfRange(d, 16, 32);
        byte[] enc = Arrays.copyOfRange(d, 32, d.length);
        // The key bytes are read as UTF-8 text to form the password characters for the key spec.
        char[] material = (new String(keyBytes, StandardCharsets.UTF_8)).toCharArray();
        // Derives a 256-bit key from that password and the salt using 18 iterations.
        byte[] dk = SecretKeyFactory.getInstance("").generateSecret(new PBEKeySpec(material, salt, 18, 256)).getEncoded();
        SecretKeySpec key = new SecretKeySpec(dk, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE; doFinal strips the PKCS5 padding, and through
        // SneakyThrows any checked crypto failure reaches callers such as onExecute unchecked.
        c.init(2, key, new IvParameterSpec(iv));
        byte[] out = c.doFinal(enc);
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * Passed as keyPart to every decrypt call in this class and set once in the static
     * initializer.
     */
    public static byte[] key;

    static {
        // Placeholder for the secret key prefix
        key = new byte[16];
    }
}
