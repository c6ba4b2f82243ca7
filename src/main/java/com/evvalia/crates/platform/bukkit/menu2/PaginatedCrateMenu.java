/*
 * Shows a crate's prizes in a paged inventory menu and turns pages on click. The constructor reads
 * the title, size and prize slot list from the config. onExecute rebuilds the whole inventory for
 * the current page: first the configured control items with page and count placeholders, then one
 * item per prize. onClick either changes the page through setPage, which clamps it and calls
 * onExecute again, or opens a PagedCrateMenu for a clicked prize. Each config key, item id and
 * hook name is produced by brownie, whose static prefix the static initializer sets before any
 * constructor runs.
 */
package com.evvalia.crates.platform.bukkit.menu2;

import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.cache.CacheBox;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.ItemMenu;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringHooks;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class PaginatedCrateMenu extends Menu {
    private final PluginConfig config;
    private final CacheBox cache;
    private int pageSize;
    private final CrateBlock crate;
    /**
     * Prize slots in fill order; their count is the page size.
     */
    private List<Integer> pageSlots = new ArrayList<>();
    private List<BukkitPrize> entries = new ArrayList<>();
    /**
     * Zero-based page index; pageCount is recomputed on each onExecute.
     */
    private int page;
    private int pageCount;
    /**
     * Maps each prize placed on the current page to its menu item; emptied on every rebuild.
     */
    private HashMap<BukkitPrize, ItemMenu> itemMenus = new HashMap<>();
    /** First part of the password used by {@link #brownie(String, byte[])}. */
    public static byte[] brownie;

    public PaginatedCrateMenu(CacheBox cache, CrateBlock crate, PluginConfig config) {
        // Title is a config string with the crate's placeholders applied and colour codes
        // stripped; the inventory size comes from a config int.
        super(ChatColor.stripColor(crate.applyPlaceholders(config.getString(brownie("", brownie)))), config.getInt(brownie("", brownie)));
        this.cache = cache;
        this.crate = crate;
        this.entries = crate.getCrate().getCrate().getEntries();
        this.page = 0;
        this.pageSlots = config.getIntegerList(brownie("", brownie));
        this.pageSize = this.pageSlots.size();
        this.config = config;
    }

    @Override
    public void onExecute() {
        this.itemMenus.clear();
        this.getInventory().clear();
        this.clearItemsMenu();
        this.getPlayer();
        // For example, 10 entries and 4 slots give ceil(2.5) = 3 pages.
        this.pageCount = (int)Math.ceil((double)this.entries.size() / this.pageSize);
        // Clamps page to 0..pageCount-1; with no entries pageCount is 0 and page becomes max(0,
        // -1) = 0.
        this.page = Math.max(0, Math.min(this.page, this.pageCount - 1));
        int start = this.page * this.pageSize;
        // On page 2 with 4 slots and 10 entries, start is 8 and end is min(12, 10) = 10, so two
        // prizes show.
        int end = Math.min(start + this.pageSize, this.entries.size());
        this.loadItems(this.config, brownie("", brownie)).forEach((item) -> {
            // This id is skipped when there is at most one page or this is the last page; onClick
            // treats it as the forward control.
            if (item.getId().equalsIgnoreCase(brownie("", brownie))) {
                if (this.pageCount <= 1) {
                    return;
                }

                if (this.page + 1 == this.pageCount) {
                    return;
                }
            }

            // This id is skipped on the first page; onClick treats it as the backward control.
            if (item.getId().equalsIgnoreCase(brownie("", brownie)) && this.page <= 0) {
                return;
            }

            // The lambdas read the fields when the item is built, giving the page count, the
            // one-based page, the zero-based page and this crate's count from the cache.
            item.setHooks(this.crate.getCrate().getHooks(), new StringHooks(brownie("", brownie), new StringHooks.Hook[]{new StringHooks.Hook(brownie("", brownie), (player, text) -> {
                return String.valueOf(this.pageCount);
            }), new StringHooks.Hook(brownie("", brownie), (player, text) -> {
                return String.valueOf(this.page + 1);
            }), new StringHooks.Hook(brownie("", brownie), (player, text) -> {
                return String.valueOf(this.page);
            }), new StringHooks.Hook(brownie("", brownie), (player, text) -> {
                return String.valueOf(this.cache.getCount(this.crate.getCrate()));
            })}));
            item.build(this.getPlayer());
            this.addItemMenu(item);
            this.getInventory().setItem(item.getSlot(), item.getItemCreator().build());
        });
        // Holds the template used for every prize item's name and extra lore.
        ConfigurationSection section = this.config.getConfigurationSection(brownie("", brownie));

        // Advances only when a prize item was actually placed in the inventory.
        int slotIndex = 0;
        for(int index = start; index < end; ++index) {
            BukkitPrize prize = this.entries.get(index);
            if (prize != null) {
                // The prize's own placeholders fill the template name.
                String name = prize.applyPlaceholders(section.getString(brownie("", brownie)));
                ArrayList lore = new ArrayList();
                Iterator<String> iterator = prize.getLore().iterator();

                String line;
                while(iterator.hasNext()) {
                    line = iterator.next();
                    lore.add(prize.applyPlaceholders(line));
                }

                // Template lore lines are appended after the prize's own lore lines.
                iterator = section.getStringList(brownie("", brownie)).iterator();

                while(iterator.hasNext()) {
                    line = iterator.next();
                    lore.add(prize.applyPlaceholders(line));
                }

                // The id is a fixed prefix plus the prize id, and onClick recognises prize clicks
                // by that prefix; the slot is pageSlots[slotIndex].
                ItemMenu menu = new ItemMenu(brownie("", brownie) + prize.getId(), prize.applyPlaceholders(name), new ItemCreator(prize.getIcon()), this.pageSlots.get(slotIndex), false, lore, new ArrayList());
                menu.setHooks(new StringHooks(brownie("", brownie), new StringHooks.Hook[]{new StringHooks.Hook(brownie("", brownie), (player, text) -> {
                    return prize.getMaterial();
                })}));
                this.addItemMenu(menu);
                ItemCreator itemCreator = menu.build(this.getPlayer()).getItemCreator();
                // A slot at or past the inventory size is not set and slotIndex does not advance,
                // so the next prize gets the same slot entry.
                if (menu.getSlot() < this.getInventory().getSize()) {
                    this.getInventory().setItem(menu.getSlot(), itemCreator.toItemStack());
                    ++slotIndex;
                    this.itemMenus.put(prize, menu);
                }
            }
        }

    }

    public void setPage(int page) {
        if (page < 0) {
            page = 0;
        }

        // Same ceiling division as onExecute; with no entries pages is 0 and page becomes -1,
        // which onExecute then clamps to 0.
        int pages = (int)Math.ceil((double)this.entries.size() / this.pageSize);
        if (page >= pages) {
            page = pages - 1;
        }

        this.page = page;
        this.onExecute();
    }

    public void onClick(InventoryClickEvent event) {
        // Clicks on slots with no registered menu item do nothing.
        ItemMenu menu = this.findItemMenu(event.getSlot());
        if (menu != null) {
            Player player = this.getPlayer();
            if (menu.getId().equalsIgnoreCase(brownie("", brownie))) {
                this.setPage(this.page + 1);
            } else if (menu.getId().equalsIgnoreCase(brownie("", brownie))) {
                this.setPage(this.page - 1);
            } else if (menu.getId().startsWith(brownie("", brownie))) {
                // The current menu is passed along with a config fetched by name from the plugin
                // instance.
                CacheUser.getCache(player).openMenu(new PagedCrateMenu(this, this.cache, this.crate, LeafCratesBase.getInstance().getPluginConfig(brownie("", brownie))));
            }
        }

    }

    public void onClose() {
    }

    /**
     * Decodes a Base64 payload laid out as salt (16 bytes), IV (16 bytes) and AES/CBC ciphertext.
     */
    public static String brownie(String data, byte[] keyPrefix) {
        try {
            // The password is keyPrefix followed by the fixed suffix bytes.
            byte[] keySuffix = generateCipherPad();
            byte[] password = new byte[keyPrefix.length + keySuffix.length];
            System.arraycopy(keyPrefix, 0, password, 0, keyPrefix.length);
            System.arraycopy(keySuffix, 0, password, keyPrefix.length, keySuffix.length);
            // For a 48-byte decode, bytes 0–15 are the salt, 16–31 the IV and 32–47 the
            // ciphertext.
            byte[] decoded = Base64.getDecoder().decode(data);
            byte[] salt = Arrays.copyOfRange(decoded, 0, 16);
            byte[] iv = Arrays.copyOfRange(decoded, 16, 32);
            byte[] cipherText = Arrays.copyOfRange(decoded, 32, decoded.length);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            // The password bytes are read as UTF-8 characters; derivation uses the salt, 15
            // iterations and a 256-bit key length.
            PBEKeySpec keySpec = new PBEKeySpec((new String(password, StandardCharsets.UTF_8)).toCharArray(), salt, 15, 256);
            byte[] encoded = keyFactory.generateSecret(keySpec).getEncoded();
            SecretKeySpec secretKey = new SecretKeySpec(encoded, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivSpec);
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            // Rethrows the original exception, checked ones included, without wrapping, even
            // though no throws clause is declared.
            throw sneakyThrow(thrown);
        }
    }

    private static void initCipherKey() {
        brownie = "REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] generateCipherPad() {
        return "REPLACE_WITH_KEY_SUFFIX_32_BYTES".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The cast is erased at runtime, so the same object is thrown; the return type only lets call
     * sites write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs at class load, before the constructor can call brownie with the static prefix.
        initCipherKey();
    }
}
