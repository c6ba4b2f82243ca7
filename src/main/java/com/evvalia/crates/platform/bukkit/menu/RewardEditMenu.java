/*
 * Builds and runs an inventory menu for editing one crate reward, showing its name, item, preview,
 * amount, navigation buttons and a delete button in fixed slots. onExecute creates the inventory
 * on first use and redraws every slot, and onClick dispatches on the clicked slot, changes the
 * reward, then either redraws, opens another view or reopens a menu on the next server tick. Every
 * label comes from decrypt, which derives an AES key from the shared static key and a Base64
 * payload, then decrypts it. Closing the menu saves the reward.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.platform.commons.resources.player.InteractiveSession;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

class RewardEditMenu extends Menu {
    final CrateItem reward;
    final CrateWandCommand context;
    /**
     * Shared by every decrypt call in this class; the array is public, static and not final, so
     * replacing it changes all labels.
     */
    public static byte[] secretKey;

    /**
     * Per-instance counter for slot 35: it starts at 3 and drops by one per click, so the third
     * click deletes the reward.
     */
    private int clicksLeft = 3;

    static {
        // key placeholder
        secretKey = new byte[16];
    }

    RewardEditMenu(CrateWandCommand context, String name, int size, CrateItem reward) {
        super(name, size);
        this.context = context;
        this.reward = reward;
    }

    @Override
    public void onExecute() {
        // Creating only when absent lets later onExecute calls redraw the same inventory in place.
        if (getInventory() == null)
            create(4);

        cancelAwayClick = false;

        getInventory().setItem(10, new ItemCreator(XMaterial.NAME_TAG).name(reward.getName()).lore("", decrypt("",secretKey), "").getItem());
        getInventory().setItem(12, new ItemCreator(reward.getItem()).name(decrypt("",secretKey)).lore("", decrypt("",secretKey), decrypt("",secretKey), "").getItem());
        getInventory().setItem(14, new ItemCreator(XMaterial.DIAMOND).name(decrypt("",secretKey)).lore("", decrypt("",secretKey), "").getItem());

        // The paper's lore combines the crate display name for the current amount, the amount
        // itself and the crate type count, so it reflects the cycle that slot 16 drives.
        getInventory().setItem(16, new ItemCreator(XMaterial.PAPER).name(decrypt("",secretKey)).lore("", decrypt("",secretKey), decrypt("",secretKey) + context.crateManager.getCrateDisplayName(reward.getAmount()) + decrypt("",secretKey) + reward.getAmount() + decrypt("",secretKey) + context.crateManager.getCrateTypeCount() + decrypt("",secretKey), decrypt("",secretKey), "").getItem());

        getInventory().setItem(31, new ItemCreator(XMaterial.ARROW).name(decrypt("",secretKey)).lore("", decrypt("",secretKey), "").getItem());
        getInventory().setItem(33, new ItemCreator(XMaterial.NETHER_STAR).name(decrypt("",secretKey)).lore("", decrypt("",secretKey), "").getItem());
        getInventory().setItem(34, new ItemCreator(XMaterial.ENDER_CHEST).name(decrypt("",secretKey)).lore("", decrypt("",secretKey), "").getItem());

        // With 3 or 2 clicks left the first label is used; with 1 left, the second.
        String clicksText = clicksLeft >= 2
                ? decrypt("",secretKey)
                : decrypt("",secretKey);
        getInventory().setItem(35, new ItemCreator(XMaterial.BARRIER).name(decrypt("",secretKey)).lore("", decrypt("",secretKey) + clicksText+clicksLeft + decrypt("",secretKey)+ (clicksLeft>1?decrypt("",secretKey):decrypt("",secretKey)) + decrypt("",secretKey), decrypt("",secretKey), decrypt("",secretKey)).getItem());
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        if (e.getSlot() == 14) {
            context.openPreview(reward);
            return;
        }

        // The inventory is closed so the player can answer in chat; reopening is scheduled with
        // runTask, so it runs as a Bukkit task on the next server tick.
        if(e.getSlot() == 10) {
            context.player.closeInventory();
            InteractiveSession.prompt(context.player, Arrays.asList("", decrypt("",secretKey)+reward.getName()+decrypt("",secretKey), decrypt("",secretKey), ""), name -> {
                // Input matching either decrypted word (case-insensitive) reopens the view without
                // renaming.
                if (name.equalsIgnoreCase(decrypt("",secretKey)) || name.equalsIgnoreCase(decrypt("",secretKey))) {
                    Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.openPreviewRows(reward));
                    return;
                }

                reward.setName(name);
                context.handleMenuClick(reward);
                Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.openPreviewRows(reward));
            }, () -> Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.openPreviewRows(reward)));
            return;
        }

        if (e.getSlot() == 31) {
            context.openMenu();
            return;
        }

        if (e.getSlot() == 33) {
            openRenameMenu();
            return;
        }

        if (e.getSlot() == 34) {
            openLocationMenu();
            return;
        }

        // Example with 3 crate types: amount 3 becomes 4, which exceeds 3, so it is stored as -1;
        // the next click gives 0. The change is handed to handleMenuClick before the redraw.
        if (e.getSlot() == 16) {
            int amount = reward.getAmount()+1;
            // past the maximum the amount wraps to -1
            if (amount > context.crateManager.getCrateTypeCount())
                amount = -1;
            reward.setAmount(amount);
            context.handleMenuClick(reward);
            onExecute();
        }

        // Below zero clicks the branch deletes the reward, closes the inventory and reopens the
        // main menu a tick later; otherwise the redraw only updates the remaining count.
        if (e.getSlot() == 35) {
            clicksLeft--;
            if (clicksLeft <= 0) {
                context.player.sendMessage(decrypt("",secretKey) + reward.getName() + decrypt("",secretKey));
                reward.delete();
                context.player.closeInventory();
                Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.openMenu());
                return;
            }
            onExecute();
        }

        if (e.getSlot() == 12) {
            ItemStack cursor = e.getCursor();
            ItemStack current = e.getCurrentItem();

            ItemStack selected = null;

            // The cursor item takes priority; a shift-move of the clicked item is used only when
            // the cursor is empty or air.
            if (cursor != null && cursor.getType() != Material.AIR) {
                selected = cursor.clone();
            } else if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && current != null && current.getType() != Material.AIR) {
                selected = current.clone();
            }

            if (selected != null) {
                // Separate clones go to the reward and to the player, so neither shares an
                // ItemStack with the other or with the event.
                reward.updateItem(selected.clone());
                context.handleMenuClick(reward);
                e.setCursor(null);
                context.getCacheUser().giveItem(selected.clone());
                onExecute();
            }
        }
    }

    @Override
    public void onClose() {
        // Edits made through clicks and prompts are persisted when the inventory closes.
        reward.save();
    }

    public void openRenameMenu() {
        // The submenu title is the reward name with one decrypted string replaced by another,
        // colour codes stripped, plus a decrypted suffix.
        new RenameMenu(this, ChatColor.stripColor(reward.getName().replace(decrypt("",secretKey),decrypt("",secretKey)))+ decrypt("",secretKey)).open(context.player);
    }

    public void openLocationMenu() {
        new LocationMenu(this, ChatColor.stripColor(reward.getName().replace(decrypt("",secretKey),decrypt("",secretKey)))+ decrypt("",secretKey)).open(context.player);
    }

    /**
     * The payload is read as 16 bytes of PBKDF salt, 16 bytes of IV, then ciphertext; a 48-byte
     * payload gives bytes 0-15, 16-31 and one 16-byte AES block. The password is the key bytes
     * followed by a 32-byte salt array, read as UTF-8 text, stretched with 3 iterations into a
     * 256-bit AES key for CBC with PKCS5 padding. A payload under 32 bytes makes copyOfRange
     * throw.
     */
    public static String decrypt(String cipherText, byte[] key) {
        try {
            // fixed salt appended to the key (placeholder)
            byte[] saltBytes = new byte[32];

            // password is the key followed by the fixed salt
            byte[] passBytes = new byte[key.length + saltBytes.length];
            System.arraycopy(key, 0, passBytes, 0, key.length);
            System.arraycopy(saltBytes, 0, passBytes, key.length, saltBytes.length);

            byte[] payload = Base64.getDecoder().decode(cipherText);

            // Expect: [16 salt][16 iv][ciphertext...]
            byte[] kdfSalt = Arrays.copyOfRange(payload, 0, 16);
            byte[] ivBytes = Arrays.copyOfRange(payload, 16, 32);
            byte[] ctBytes = Arrays.copyOfRange(payload, 32, payload.length);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            KeySpec keySpec = new PBEKeySpec(new String(passBytes, StandardCharsets.UTF_8).toCharArray(), kdfSalt, 3, 256);
            byte[] derivedRaw = keyFactory.generateSecret(keySpec).getEncoded();

            SecretKeySpec secret = new SecretKeySpec(derivedRaw, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(ivBytes));
            byte[] decrypted = cipher.doFinal(ctBytes);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            // Checked crypto exceptions and any other failure leave decrypt unchanged, so callers
            // need no throws clause.
            throw sneakyThrow(ex);
        }
    }

    // rethrows the original throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no ClassCastException occurs; the RuntimeException return
        // type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
