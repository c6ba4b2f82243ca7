/*
 * Builds a six-row chest menu that shows cached crate types and three control buttons, and handles
 * clicks on it. onExecute fills up to 28 interior slots with crate icons and records each slot's
 * crate in slotCrates. onClick reads that map, so a crate slot only opens a crate after onExecute
 * has run. Slot 51 asks the player to type a name, turns it into a unique lower-case id, and then
 * registers and caches the new crate. Every label is produced at run time by brownie, which
 * decrypts an AES payload with the shared brownie key bytes.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.CrateConfig;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.platform.commons.resources.player.InteractiveSession;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

class CrateListMenu extends Menu {

    /**
     * Command object that supplies the viewing player, the crate manager, giveWand and
     * openPreviewRows.
     */
    final CrateWandCommand plugin;
    /**
     * Maps an inventory slot to the crate drawn there. onExecute rebuilds it and onClick reads it,
     * and a slot with no entry does nothing.
     */
    private final Map<Integer, CrateItem> slotCrates = new HashMap<>();

    CrateListMenu(CrateWandCommand plugin, String title) {
        super(title);
        this.plugin = plugin;
    }

    @Override
    public void onExecute() {
        // The 54-slot inventory is created only on the first run and reused when the menu reopens.
        if (getInventory() == null) create(54);

        // Clearing first keeps the map in step with this pass's crate list.
        slotCrates.clear();
        // Columns 1-7 of rows 1-4 in a nine-wide grid, which leaves a border of empty slots. For
        // example, slot 10 is row 1, column 1, and slot 43 is row 4, column 7, giving 28 slots.
        int[] slots = { 10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43 };

        int index = 0;
        for (CrateItem crate : plugin.crateManager.getCrateTypeCache().asMap().values()) {
            // Crates after the 28th are not shown, and the order follows the cache map's iteration
            // order.
            if (index >= slots.length) break;
            ItemStack item = new ItemCreator(crate.getItem())
                    .name(crate.getName())
                    .lore("", brownie("", brownie), "")
                    .build();
            getInventory().setItem(slots[index], item);
            slotCrates.put(slots[index], crate);
            index++;
        }

        ItemCreator createCrate = new ItemCreator(XMaterial.BLAZE_ROD)
                .name(brownie("", brownie))
                .lore(brownie("", brownie), brownie("", brownie), brownie("", brownie), brownie("", brownie));
        // Slot 47 is row 5, column 2, which onClick treats as the wand button.
        getInventory().setItem(47, createCrate.getItem());

        getInventory().setItem(49, new ItemCreator(XMaterial.ARROW)
                .name(brownie("", brownie))
                .lore("", brownie("", brownie), "")
                .getItem());

        ItemCreator createFromList = new ItemCreator(XMaterial.WRITABLE_BOOK)
                .name(brownie("", brownie))
                .lore(brownie("", brownie), brownie("", brownie), "");
        getInventory().setItem(51, createFromList.getItem());
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Cancelling every click keeps players from taking or moving the menu's items.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta are ignored before the slot dispatch.
        if (clicked == null || clicked.getItemMeta() == null) return;

        if (event.getSlot() == 49) {
            plugin.player.closeInventory();
        } else if (event.getSlot() == 47) {
            plugin.player.closeInventory();
            plugin.giveWand(plugin.player);
        } else if (event.getSlot() == 51) {
            plugin.player.closeInventory();
            InteractiveSession.prompt(plugin.player, 
                Arrays.asList("", brownie("", brownie), brownie("", brownie), ""),
                input -> {
                    // Either of these two answers counts as a cancel and reopens the menu instead
                    // of creating a crate.
                    if (!input.equalsIgnoreCase(brownie("", brownie)) &&
                            !input.equalsIgnoreCase(brownie("", brownie))) {
                        // Replaces and strips text, then NFD decomposition splits combined
                        // characters into base characters and marks before the two pattern
                        // removals below.
                        String id = Normalizer.normalize(
                                ChatColor.stripColor(input
                                    .replace(brownie("", brownie), brownie("", brownie)))
                                    .replace(brownie("", brownie), "")
                                    .replace(brownie("", brownie), "")
                                    .replace(brownie("", brownie), "")
                                    .replace(brownie("", brownie), ""),
                                Normalizer.Form.NFD)
                                .replaceAll(brownie("", brownie), "")
                                .replaceAll(brownie("", brownie), "");

                        // Append a numeric suffix until the id is no longer taken
                        if (plugin.crateManager.findCrateType(id) != null) {
                            // Tries base1, base2 and so on, and keeps the first id that
                            // findCrateType does not know. For example, if "gold" and "gold1"
                            // exist, the id becomes "gold2".
                            String base = id;
                            for (int i = 1;; i++) {
                                String probe = base + i;
                                if (plugin.crateManager.findCrateType(probe) == null) { id = probe; break; }
                            }
                        }
                        // Lower-casing happens after the uniqueness probe.
                        id = id.toLowerCase();

                        // The display name keeps the raw input, and the config gets a fixed prefix
                        // plus the id with an empty YamlConfiguration.
                        CrateItem crate = new CrateItem(id, input, 1, null, new CrateConfig(brownie("", brownie) + id, null, new YamlConfiguration()), null);
                        // Defaults are filled before the crate is cached and registered with
                        // storage.
                        crate.createDefaults();
                        plugin.crateManager.getCrateTypeCache().put(id, crate);
                        plugin.crateManager.getStorage().registerCrate(crate.getId());
                        // runTask moves opening the preview onto the server's main thread for the
                        // next tick.
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> plugin.openPreviewRows(crate));
                    } else {
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> open(plugin.player));
                    }
                },
                () -> Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> open(plugin.player))
            );
        } else {
            // Any other slot opens its mapped crate, and border or empty slots have no entry.
            CrateItem crate = slotCrates.get(event.getSlot());
            if (crate != null) {
                plugin.openPreviewRows(crate);
            }
        }
    }

    @Override
    public void onClose() {}

    // Decodes a Base64 payload of salt, IV and AES-CBC ciphertext
    public static String brownie(String data, byte[] user) {
        // The key material is the user bytes followed by pepperBytes, read as UTF-8 text, which
        // becomes the PBKDF password.
        try {
            byte[] pepperBytes = new byte[32];
            pepperBytes[21] = 0;
            pepperBytes[31] = 0;
            pepperBytes[26] = 0;
            pepperBytes[0] = 0;
            pepperBytes[30] = 0;
            pepperBytes[10] = 0;
            pepperBytes[17] = 0;
            pepperBytes[19] = 0;
            pepperBytes[3] = 0;
            pepperBytes[27] = 0;
            pepperBytes[9] = 0;
            pepperBytes[11] = 0;
            pepperBytes[8] = 0;
            pepperBytes[6] = 0;
            pepperBytes[29] = 0;
            pepperBytes[14] = 0;
            pepperBytes[25] = 0;
            pepperBytes[12] = 0;
            pepperBytes[20] = 0;
            pepperBytes[18] = 0;
            pepperBytes[22] = 0;
            pepperBytes[2] = 0;
            pepperBytes[24] = 0;
            pepperBytes[23] = 0;
            pepperBytes[5] = 0;
            pepperBytes[28] = 0;
            pepperBytes[7] = 0;
            pepperBytes[1] = 0;
            pepperBytes[13] = 0;
            pepperBytes[4] = 0;
            pepperBytes[15] = 0;
            pepperBytes[16] = 0;

            // The combined length is user.length + 32, so the 16-byte brownie field gives 48
            // bytes.
            byte[] key = new byte[user.length + pepperBytes.length];
            System.arraycopy(user, 0, key, 0, user.length);
            System.arraycopy(pepperBytes, 0, key, user.length, pepperBytes.length);

            byte[] message = Base64.getDecoder().decode(data);

            // Bytes 0-15 are the salt, 16-31 the IV, and the rest the ciphertext. A 48-byte
            // message therefore leaves 16 ciphertext bytes, one AES block.
            byte[] salt = Arrays.copyOfRange(message, 0, 16);
            byte[] iv = Arrays.copyOfRange(message, 16, 32);
            byte[] ciphertext = Arrays.copyOfRange(message, 32, message.length);

            // 24 iterations with a 256-bit key length produce a 32-byte key, which means AES-256.
            byte[] keyBytes = SecretKeyFactory.getInstance("")
                    .generateSecret(new PBEKeySpec(new String(key, StandardCharsets.UTF_8).toCharArray(), salt, 24, 256))
                    .getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A wrong key or corrupt data makes doFinal fail with a padding exception, which the
            // catch below rethrows.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Sends the original throwable on unchanged, with no wrapping, so callers see the real
            // cause.
            throw rethrow(t);
        }
    }

    /**
     * Shared 16-byte user argument that each brownie call in this class passes. The field and the
     * method share a name, which Java allows because fields and methods are separate namespaces.
     */
    public static byte[] brownie = new byte[16];

    static {
        // This runs once when the class loads, before any brownie call reads the array.
        brownie[12] = 0;
        brownie[5] = 0;
        brownie[2] = 0;
        brownie[8] = 0;
        brownie[7] = 0;
        brownie[15] = 0;
        brownie[1] = 0;
        brownie[13] = 0;
        brownie[0] = 0;
        brownie[4] = 0;
        brownie[9] = 0;
        brownie[14] = 0;
        brownie[11] = 0;
        brownie[10] = 0;
        brownie[6] = 0;
        brownie[3] = 0;
    }

    /**
     * The cast to T is erased at run time, so a checked exception escapes without being declared.
     * The RuntimeException return type only lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
