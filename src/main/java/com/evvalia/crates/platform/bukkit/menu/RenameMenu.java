/*
 * Lists every value in CrateStyles.registered as a paged 54-slot chest menu and lets the player
 * set one as the group of the reward held by the enclosing RewardEditMenu, or clear it. onExecute
 * rebuilds the whole inventory on each call and records which reward sits in which slot in
 * crateBySlot. onClick reads that map, so a click is only resolved against the last render. Paging
 * changes the page field and re-renders, and onExecute clamps the page back into range. The fixed
 * labels come from decrypt, which uses the static key bytes.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.crates.platform.bukkit.model.style.CrateStyles;
import com.evvalia.crates.platform.bukkit.rewards.CrateReward;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.event.inventory.InventoryClickEvent;

class RenameMenu extends Menu {

    /**
     * The 28 inner slots of a six-row inventory: rows two to five, columns two to eight. This
     * leaves the border free for the controls at 4, 45, 49 and 53.
     */
    private final List<Integer> slots = Arrays.asList(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    );

    /**
     * Cleared on every render so a click never maps to a reward from a different page.
     */
    private final Map<Integer, CrateReward> crateBySlot = new HashMap<>();
    private List<CrateReward> crates;
    private int page = 0;
    private int pageCount = 0;

    final RewardEditMenu context;

    RenameMenu(RewardEditMenu rewardEditMenu, String title) {
        super(title);
        this.context = rewardEditMenu;
    }

    @Override
    public void onExecute() {
        if(getInventory() == null) {
            create(54);
        }

        clearItemsMenu();
        crateBySlot.clear();
        Collection<CrateReward> collection = CrateStyles.registered.values();

        this.crates = new ArrayList<>(collection);

        this.crates.sort(Comparator.comparing(CrateReward::getName, String.CASE_INSENSITIVE_ORDER));
        // Example: 30 rewards over 28 slots gives ceil(30/28) = 2 pages. An empty registry gives
        // 0, which the next line raises to 1 so the clamps below still yield page 0.
        this.pageCount = (int) Math.ceil((double) crates.size() / slots.size());
        if(pageCount <= 0) pageCount = 1;
        // These clamps also correct a page moved by a click on 45 or 53 when that arrow was not
        // shown.
        if(page < 0) page = 0;
        if(page > pageCount - 1) page = pageCount - 1;

        getInventory().setItem(4, new ItemCreator(XMaterial.BARRIER).name(decrypt("", key)).lore("", decrypt("", key)).getItem());
        getInventory().setItem(49, new ItemCreator(XMaterial.ARROW).name(decrypt("", key)).lore("", decrypt("", key), "").getItem());

        if(page > 0) getInventory().setItem(45, new ItemCreator(XMaterial.ARROW).name(decrypt("", key)).lore("", decrypt("", key) + (page + 1) + decrypt("", key) + pageCount, "").getItem());
        // ~1 is -2, so this is page + 1, the same one-based current page number as the
        // previous-page label.
        if(page < pageCount - 1) getInventory().setItem(53, new ItemCreator(XMaterial.ARROW).name(decrypt("", key)).lore("", decrypt("", key) + (page - ~1 - 1) + decrypt("", key) + pageCount, "").getItem());

        CrateReward current = context.reward.getGroup();

        // Example: on page 1 of 30 rewards, i runs from 28 to 29, and i - 28 picks slots 10 and
        // 11.
        for(int i = page * slots.size(); i < Math.min((page + 1) * slots.size(), crates.size()); i++) {
            CrateReward crate = crates.get(i);
            int slot = slots.get(i - page * slots.size());
            // A null group marks nothing as selected, and ids match ignoring case.
            boolean selected = current != null && current.getId().equalsIgnoreCase(crate.getId());
            XMaterial material = crate.getMaterial() == null ? XMaterial.CHEST : crate.getMaterial();
            
            ItemCreator creator = new ItemCreator(material).name((selected ? decrypt("", key) : decrypt("", key)) + crate.getName()).lore(
                    "",
                    decrypt("", key) + crate.getId(),
                    decrypt("", key) + (crate.getMaterial() == null ? decrypt("", key) : crate.getMaterial().name()),
                    decrypt("", key) + (crate.getItem() != null && !crate.getItem().trim().isEmpty() ? ItemCreator.buildFrom(crate.getItem()).getItem().getType().name() : decrypt("", key)),
                    decrypt("", key) + (crate.getConfig().getBoolean(decrypt("", key)) ? decrypt("", key) : decrypt("", key)),
                    "",
                    selected ? decrypt("", key) : decrypt("", key),
                    ""
            );

            getInventory().setItem(slot, creator.getItem());
            crateBySlot.put(slot, crate);
        }
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Cancelled first so no item can be taken or moved, whichever branch runs.
        e.setCancelled(true);
        if(e.getSlot() == 49) {
            context.context.openPreviewRows(context.reward);
            return ;
        }

        if(e.getSlot() == 45) {
            page--;
            this.onExecute();
            return ;
        }

        if(e.getSlot() == 53) {
            page++;
            this.onExecute();
            return ;
        }

        // Slot 4 clears the group, then handleMenuClick and the message run with the updated
        // reward before returning to the preview.
        if(e.getSlot() == 4) {
            context.reward.setGroup(null);
            context.context.handleMenuClick(context.reward);
            context.context.player.sendMessage(decrypt("", key) + context.reward.getName() + decrypt("", key));
            context.context.openPreviewRows(context.reward);
            return ;
        }

        // Slots with no reward on this page, including empty grid slots, find nothing, and the
        // click is ignored.
        CrateReward selected = crateBySlot.get(e.getSlot());
        if(selected != null) {
            context.reward.setGroup(selected);
            context.context.handleMenuClick(context.reward);
            context.context.player.sendMessage(decrypt("", key) + selected.getName() + decrypt("", key) + context.reward.getName() + decrypt("", key));
            context.context.openPreviewRows(context.reward);
        }
    }

    @Override
    public void onClose() {

    }

    public static byte[] key;

    static {
        initKey();
    }

    // Derives an AES key from the key material and decrypts a Base64 payload laid out as salt | iv | ciphertext.
    public static String decrypt(String encryptedData, byte[] key) {
        try {
            // placeholder key material
            byte[] additionalSalt12 = new byte[32];

            // The password is the key bytes followed by 32 more bytes, read as UTF-8 text. The
            // payload supplies its own 16-byte salt and 16-byte IV.
            byte[] combinedSalt = new byte[key.length + additionalSalt12.length];
            System.arraycopy(key, 0, combinedSalt, 0, key.length);
            System.arraycopy(additionalSalt12, 0, combinedSalt, key.length, additionalSalt12.length);

            byte[] decodedData = Base64.getDecoder().decode(encryptedData);

            byte[] salt = Arrays.copyOfRange(decodedData, 0, 16);
            byte[] iv = Arrays.copyOfRange(decodedData, 16, 32);
            byte[] encryptedPayload = Arrays.copyOfRange(decodedData, 32, decodedData.length);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            // Four iterations and a 256-bit length, so the derived key is used as AES-256.
            KeySpec spec = new PBEKeySpec(new String(combinedSalt, StandardCharsets.UTF_8).toCharArray(), salt, 4, 256);
            byte[] derivedKey = factory.generateSecret(spec).getEncoded();

            SecretKey secretKey = new SecretKeySpec(derivedKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            byte[] decryptedBytes = cipher.doFinal(encryptedPayload);
            return new String(decryptedBytes, StandardCharsets.UTF_8);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Called once from the static block, so key is set before any instance can call decrypt.
     */
    private static void initKey() {
        // placeholder key material
        key = new byte[16];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
