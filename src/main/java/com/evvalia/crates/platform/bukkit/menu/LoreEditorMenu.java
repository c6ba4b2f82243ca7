/*
 * Shows a prize's lore lines in a six-row chest menu and lets the player add, edit or remove
 * lines, or go back to the reward menu. Each onExecute call redraws the menu from the prize's
 * current lore: one paper item per line, plus an add button in slot 53 and a back button in slot
 * 49. Edits and additions are typed into a chat prompt with the inventory closed. Each prompt
 * callback saves the prize and then schedules the reward menu to reopen. All item text and prompt
 * text comes from decrypt, called with the shared static key.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.platform.commons.resources.player.InteractiveSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

class LoreEditorMenu extends Menu {
    /**
     * The 28 inner slots of rows two to five, seven per row. A slot's position in this list is the
     * lore index it shows, so only the first 28 lore lines get an item.
     */
    private List slots = Arrays.asList(new Integer[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43});
    /**
     * Supplies the prize, crate and session that every action reads and writes.
     */
    final PrizeEditMenu editor;

    LoreEditorMenu(PrizeEditMenu prizeEditMenu, String title) {
        super(title);
        editor = prizeEditMenu;
    }

    @Override
    public void onExecute() {
        // The inventory is created once at 54 slots and reused, since onExecute runs again after
        // each removal.
        if (getInventory() == null) create(6 * 9);
        clearItemsMenu();
        getInventory().clear();

        List lore = editor.prize.getLore();
        // i and s always move together, so the loop stops at the shorter of the lore and the slot
        // list.
        for (int i = 0, s = 0; i < lore.size() && s < slots.size(); s++, i++) {
            String line = (String) lore.get(i);
            ItemStack item = new ItemCreator(XMaterial.PAPER)
                    .name(decrypt("", key) + (i + 1))
                    .lore("", decrypt("", key) +
                            StringUtils.applyHex(editor.prize.applyPlaceholders(line)),
                            "",
                            decrypt("", key),
                            decrypt("", key),
                            "")
                    .getItem();
            getInventory().setItem((Integer) slots.get(s), item);
        }
        // These two buttons sit in the fixed slots that onClick checks.
        getInventory().setItem(53, new ItemCreator(XMaterial.WRITABLE_BOOK)
                .name(decrypt("", key))
                .lore("",
                        decrypt("", key),
                        "").getItem());
        getInventory().setItem(49, new ItemCreator(XMaterial.ARROW)
                .name(decrypt("", key))
                .lore("",
                        decrypt("", key),
                        "").getItem());
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Cancelled first so that no click can move menu items.
        event.setCancelled(true);
        int slot = event.getSlot();
        if (slot == 49) {
            editor.session.openRewardMenu(editor.crate, editor.prize);
        } else if (slot == 53) {
            // The crate and prize are held in locals so the callbacks act on the objects current
            // at click time.
            editor.session.plugin.player.closeInventory();
            CrateItem crate = editor.crate;
            BukkitPrize prize = editor.prize;

            InteractiveSession.prompt(editor.session.plugin.player,
                    Arrays.asList(
                            "",
                            decrypt("", key),
                            decrypt("", key), ""),
                    input -> {
                        // Either of two cancel words reopens the reward menu and leaves the lore
                        // unchanged.
                        if (input.equalsIgnoreCase(decrypt("", key))
                                || input.equalsIgnoreCase(decrypt("", key))) {
                            // Bukkit runs this task on the server thread, which is where the menu
                            // is reopened.
                            Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(),
                                    () -> editor.session.openRewardMenu(crate, prize));
                            return;
                        }
                        // The input is appended to a copy, so on the next redraw the new line
                        // fills the next free slot.
                        List list = new ArrayList(prize.getLore());
                        list.add(input);
                        prize.setLore(list);
                        prize.save();
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(),
                                () -> editor.session.openRewardMenu(crate, prize));
                    },
                    () -> {
                        // The second callback only reopens the reward menu and leaves the lore as
                        // it was.
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(),
                                () -> editor.session.openRewardMenu(crate, prize));
                    }
            );
        } else if (slots.indexOf(slot) < 0) {
        } else {
            List list = new ArrayList(editor.prize.getLore());
            // A lore slot past the last line has nothing to edit. For example, with 2 lines, slot
            // 12 maps to index 2 and the click returns here.
            if (slots.indexOf(slot) >= list.size()) return;

            // A shift-click removes the line at once with no prompt, reports the removed text and
            // redraws, so the later lines move up one slot.
            if (event.isShiftClick()) {
                String removed = (String) list.remove(slots.indexOf(slot));
                editor.prize.setLore(list);
                editor.prize.save();
                editor.session.plugin.player.sendMessage(decrypt("", key) + StringUtils.applyHex(editor.prize.applyPlaceholders(removed)));
                onExecute();
            } else {
                editor.session.plugin.player.closeInventory();
                CrateItem crate = editor.crate;
                BukkitPrize prize = editor.prize;

                InteractiveSession.prompt(editor.session.plugin.player,
                        Arrays.asList(
                                "",
                                decrypt("", key) + (slots.indexOf(slot) + 1) + decrypt("", key),
                                decrypt("", key), ""),
                        input -> {
                            if (input.equalsIgnoreCase(decrypt("", key))
                                    || input.equalsIgnoreCase(decrypt("", key))) {
                                Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(),
                                        () -> editor.session.openRewardMenu(crate, prize));
                                return;
                            }
                            // The lore is read again when the answer arrives, and the line is
                            // replaced at the index taken from the clicked slot.
                            List updated = new ArrayList(prize.getLore());
                            updated.set(slots.indexOf(slot), input);
                            prize.setLore(updated);
                            prize.save();
                            Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(),
                                    () -> editor.session.openRewardMenu(crate, prize));
                        },
                        () -> {
                            Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(),
                                    () -> editor.session.openRewardMenu(crate, prize));
                        }
                );
            }
        }
    }

    @Override
    public void onClose() {

    }
    /**
     * Set once by the static initializer and passed to every decrypt call in this class.
     */
    public static byte[] key;

    private static void initBrownie() {
        key = "KEY_PLACEHOLDER!".getBytes(StandardCharsets.UTF_8);
    }
    static {
        initBrownie();
    }
    private static final String SECRET_KEY_ALGO = "";
    private static final String CIPHER_TRANSFORM = "AES/CBC/PKCS5Padding";
    private static final String AES_ALGO = "AES";

    // Input layout: 16-byte salt, 16-byte IV, then the AES-CBC payload; the password is the secret followed by a fixed suffix.
    public static String decrypt(String strToDecrypt, byte[] secret) {
        try {
        // The password is the secret's bytes followed by these fixed bytes. A 16-byte secret gives
        // a 48-byte password.
        byte[] key = "SECRET_PLACEHOLDER_0123456789ABC".getBytes(StandardCharsets.UTF_8);
        byte[] newKey = new byte[secret.length + key.length];
        System.arraycopy(secret, 0, newKey, 0, secret.length);
        System.arraycopy(key, 0, newKey, secret.length, key.length);
        final byte[] decoded = Base64.getDecoder().decode(strToDecrypt);
        byte[] salt = Arrays.copyOfRange(decoded, 0, 16);
        byte[] init = Arrays.copyOfRange(decoded, 16, 32);
        byte[] encrypted = Arrays.copyOfRange(decoded, 32, decoded.length);
        // The combined bytes are read back as UTF-8 characters. The key is derived with 9
        // iterations at 256 bits, which gives a 32-byte AES key.
        PBEKeySpec spec = new PBEKeySpec(new String(newKey, StandardCharsets.UTF_8).toCharArray(), salt, 9, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGO);
        byte[] initKey = factory.generateSecret(spec).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(initKey, AES_ALGO);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
        // Mode 2 is Cipher.DECRYPT_MODE, and the IV is the second 16 bytes of the input.
        cipher.init(2, keySpec, new IvParameterSpec(init));
        // doFinal removes the PKCS5 padding. A wrong key or corrupt data throws here and is passed
        // on through rethrow.
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (Throwable thrown) {
        // Every failure, checked or not, leaves as the original throwable, so callers declare
        // nothing.
        throw rethrow(thrown);
    }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the thrown object reaches the caller unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
