/*
 * Shows one crate's prizes to the cache's user as a paged inventory menu. Each rebuild in
 * onExecute first places the fixed items listed in the configuration, hiding page-change entries
 * where they cannot apply, and then fills the configured slot list with the current page's prizes.
 * Each prize is styled from one of two configuration sections, depending on whether the user has a
 * stored reward record for it. Clicks on the fixed items call setPage, which clamps and rebuilds,
 * or open another menu. Every configuration key and label comes from brownie, which needs the
 * static key that the class initializer loads before any constructor runs.
 */
package com.evvalia.crates.platform.bukkit.menu2;

import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.cache.CacheBox;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.crates.platform.bukkit.storage.CrateReward;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.ItemMenu;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringHooks;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringHooks.Hook;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class PagedCrateMenu extends Menu {

    // región de información de los elementos

    private final CrateBlock crate;
    /**
     * Positions for prizes on one page; its size is also the page size.
     */
    private List<Integer> slots = new ArrayList<>();
    private List<BukkitPrize> items = new ArrayList<>();
    private List<CrateReward> rewards = new ArrayList<>();

    // información de paginación

    private int page;
    /**
     * Recomputed on every rebuild from the prize count and the page size.
     */
    private int pageCount;
    private int pageSize;

    // resources

    private HashMap<BukkitPrize, ItemMenu> itemMenus = new HashMap<>();

    // región de referencias

    private final CacheBox cache;
    private final PluginConfig config;
    private final PaginatedCrateMenu parentMenu;

    /**
     * Key prefix bytes set once by the static initializer; brownie appends its own suffix to them.
     */
    public static byte[] brownie;

    static {
        loadKey();
    }

    public PagedCrateMenu(PaginatedCrateMenu parent, CacheBox cache, CrateBlock crate, PluginConfig config) {
        // The title has crate placeholders applied and colours stripped; the inventory size is
        // read as an integer setting.
        super(StringUtils.stripColor(crate.applyPlaceholders(config.getString(brownie("", brownie)))),
                config.getInt(brownie("", brownie)));
        this.parentMenu = parent;
        this.cache = cache;
        this.crate = crate;
        this.items = crate.getCrate().getCrate().getEntries();
        // The user's reward records for this crate are fetched once here and reused on every page
        // rebuild.
        this.rewards = CrateManager.getInstance().getStorage().getPrizeCounts(cache.getUser().getUniqueId(), crate.getCrate().getId());
        this.page = 0;
        this.slots = config.getIntegerList(brownie("", brownie));
        this.pageSize = slots.size();
        this.config = config;
    }

    @Override
    public void onExecute() {
        // Clearing the maps and the inventory first keeps items from the previous page from
        // remaining.
        this.itemMenus.clear();
        this.getInventory().clear();
        this.clearItemsMenu();

        this.getPlayer();
        // For example, 23 prizes and 10 slots give ceil(2.3) = 3 pages, so page is clamped to
        // 0..2; with no prizes pageCount is 0 and the clamp still yields 0.
        this.pageCount = (int) Math.ceil(this.items.size() / (double) this.pageSize);
        this.page = Math.max(0, Math.min(this.page, this.pageCount - 1));

        // For page 2 of that example, startIndex is 20 and endIndex is min(30, 23) = 23, so at
        // most pageSize prizes are visited.
        int startIndex = this.page * this.pageSize;
        int nextPage = this.page + 1;
        int endIndex = Math.min(nextPage * this.pageSize, this.items.size());

        this.loadItems(config, brownie("", brownie)).forEach(item -> {
            // verificar si es el ítem de la siguiente página / la página anterior
            if (item.getId().equalsIgnoreCase(brownie("", brownie))) {
                // This entry is skipped when there is at most one page or the current page is the
                // last one.
                if (this.pageCount <= 1) return;
                if (this.page + 1 == this.pageCount) return;
            }

            // This entry is skipped on the first page.
            if (item.getId().equalsIgnoreCase(brownie("", brownie)) && this.page <= 0) return;

            // The hooks supply the page count, the one-based page, the zero-based page and the
            // cache count for this crate; they read the fields when the text is built.
            item.setHooks(
                    crate.getCrate().getHooks(),
                    new StringHooks(brownie("", brownie),
                            new Hook(brownie("", brownie), (player, text) -> String.valueOf(this.pageCount)),
                            new Hook(brownie("", brownie), (player, text) -> String.valueOf(this.page + 1)),
                            new Hook(brownie("", brownie), (player, text) -> String.valueOf(this.page)),
                            new Hook(brownie("", brownie), (player, text) -> String.valueOf(cache.getCount(crate.getCrate())))
                    )
            );

            item.build(this.getPlayer());
            this.addItemMenu(item);
            // Fixed items go to their own configured slot, not to the prize slot list.
            this.getInventory().setItem(item.getSlot(), item.getItemCreator().build());
        });

        // The first section styles prizes with a reward record and the second styles prizes
        // without one.
        ConfigurationSection openedSection = config.getConfigurationSection(brownie("", brownie));
        ConfigurationSection unopenedSection = config.getConfigurationSection(brownie("", brownie));

        // índice dentro de la lista de slots; solo avanza cuando el ítem se coloca
        int slotIndex = 0;
        for (int i = startIndex; i < endIndex; i++) {
            // Obtener el item de la lista de items de la crate actual
            BukkitPrize item = items.get(i);
            // A null entry is skipped without using up a slot.
            if (item == null) continue;

            // Buscar una recompensa en la lista de rewards que haga referencia al item actual
            CrateReward reward = rewards.stream().filter(r -> r.getPrizeId().equals(item.getId())).findFirst().orElse(null);
            // let's separate the claimed items and the still to open from each other
            boolean opened = reward != null;
            // amount stored in the matching reward, 0 if there is none
            int amount = reward == null ? 0 : reward.getAmount();

            // match the configuration to create the menu
            ConfigurationSection section = opened ? openedSection : unopenedSection;

            // If the section has no name key, a default prefix followed by the colourless display
            // name is used.
            String name = item.applyPlaceholders(
                    section.getString(brownie("", brownie),
                            brownie("", brownie) + StringUtils.stripColor(item.getDisplayName())
                    )
            );

            // Lore is the prize's own lines followed by the section's lines.
            List lore = new ArrayList();
            // añadir la descripción en base a la información obtenida
            for (String line : item.getLore()) {
                lore.add(item.applyPlaceholders(line));
            }

            List<String> descriptions = section.getStringList(brownie("", brownie));
            for (String line : descriptions) {
                // The token is replaced by the amount followed by one of two words, chosen by
                // whether the amount is exactly 1.
                lore.add(item.applyPlaceholders(line)
                        .replace(brownie("", brownie), amount + brownie("", brownie) + (amount == 1 ? brownie("", brownie) : brownie("", brownie))));
            }

            ItemCreator creator;
            // Opened prizes show their own icon, while unopened ones use an item built from a
            // section string.
            if (opened) {
                creator = new ItemCreator(item.getIcon());
            } else {
                creator = ItemCreator.buildFrom(section.getString(brownie("", brownie)));
            }

            // slotIndex stays below slots.size(), because it rises at most once per prize and a
            // page holds at most pageSize prizes.
            ItemMenu menu = new ItemMenu(brownie("", brownie) + item.getId(), item.applyPlaceholders(name), creator,
                    this.slots.get(slotIndex), false, lore, new ArrayList());
            menu.setHooks(new StringHooks(brownie("", brownie),
                    new Hook(brownie("", brownie), (player, text) -> item.getMaterial())
            ));
            this.addItemMenu(menu);
            ItemCreator itemCreator = menu.build(this.getPlayer()).getItemCreator();
            // An out-of-range slot is not placed and slotIndex does not advance, so the next prize
            // tries the same slot. Only placed prizes enter itemMenus.
            if (menu.getSlot() < this.getInventory().getSize()) {
                this.getInventory().setItem(menu.getSlot(), itemCreator.toItemStack());
                slotIndex++;
                this.itemMenus.put(item, menu);
            }
        }
    }

    public void setPage(int page) {
        if (page < 0) page = 0;
        int total = (int) Math.ceil(this.items.size() / (double) this.pageSize);
        if (page >= total) {
            // With no prizes, total is 0 and page becomes -1; onExecute then clamps it back to 0.
            page = total - 1;
        }
        this.page = page;
        // A page change rebuilds the whole inventory.
        this.onExecute();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getSlot();

        // Clicks on slots with no registered item are ignored.
        ItemMenu item = this.findItemMenu(slot);
        if (item == null) return;

        Player player = this.getPlayer();

        String id = item.getId();
        if (id.equalsIgnoreCase(brownie("", brownie))) {
            // Paging by ±1 relies on setPage to clamp at both ends.
            this.setPage(this.page + 1);
            return;
        } else if (id.equalsIgnoreCase(brownie("", brownie))) {
            this.setPage(this.page - 1);
            return;
        } else if (id.equalsIgnoreCase(brownie("", brownie))) {
            this.parentMenu.open(player);
            return;
        } else if (id.equalsIgnoreCase(brownie("", brownie))) {
            // Opens the rewards view, passing on the same parent so it can lead back there.
            new CrateRewardsMenu(this.parentMenu, this.crate).open(player);
        }
    }

    @Override
    public void onClose() {
    }

    // Descifra una cadena incrustada: Base64 con sal (16 bytes), IV (16 bytes) y datos AES/CBC
    public static String brownie(String s, byte[] keyPrefix) {
        try {
            // The password is the key prefix bytes followed by these suffix bytes, read as UTF-8
            // characters.
            byte[] keySuffix = "KEY_SUFFIX_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
            byte[] password = new byte[keyPrefix.length + keySuffix.length];
            System.arraycopy(keyPrefix, 0, password, 0, keyPrefix.length);
            System.arraycopy(keySuffix, 0, password, keyPrefix.length, keySuffix.length);
            byte[] data = Base64.getDecoder().decode(s);
            // Decoded layout: 16 bytes of salt, then a 16-byte IV, then the AES/CBC ciphertext.
            byte[] salt = Arrays.copyOfRange(data, 0, 16);
            byte[] iv = Arrays.copyOfRange(data, 16, 32);
            byte[] encrypted = Arrays.copyOfRange(data, 32, data.length);
            // The salt and password produce a 256-bit key over 9 iterations.
            byte[] keyBytes = SecretKeyFactory.getInstance("")
                    .generateSecret(new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 9, 256))
                    .getEncoded();
            SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    private static void loadKey() {
        // Called from the static initializer, so the prefix is set before any instance is built.
        brownie = "KEY_PREFIX_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
