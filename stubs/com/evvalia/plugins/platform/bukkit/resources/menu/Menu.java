// Stand-in for the maker's menu library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.menu;

import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu: {@link #open} fills it through {@link #onExecute} and shows it to the player; the
 * server's click and close events on it reach {@link #onClick} (after the clicked item's own
 * handler) and {@link #onClose}. Clicks on the menu are cancelled while {@link #cancelClick} holds,
 * clicks on the player's own inventory while {@link #cancelAwayClick} holds, and items moved
 * between the two by shift-click while {@link #cancelInteract} holds.
 */
public abstract class Menu implements InventoryHolder {

    private static final Map<UUID, Menu> OPEN = new ConcurrentHashMap<>();
    private static Listener listener;

    private final String title;
    private final Map<Integer, ItemMenu> itemMenus = new LinkedHashMap<>();
    private Inventory inventory;
    private Player player;
    protected boolean cancelClick = true;
    protected boolean cancelInteract = true;
    protected boolean cancelAwayClick = true;

    public Menu(String title) {
        this.title = title;
    }

    /** A menu of the given number of rows, created at once. */
    public Menu(String title, int rows) {
        this(title);
        create(rows * 9);
    }

    public abstract void onExecute();

    public abstract void onClick(InventoryClickEvent event);

    public abstract void onClose();

    /** Creates the chest inventory with the given number of slots. */
    public void create(int size) {
        inventory = Bukkit.createInventory(this, size, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The player the menu was last opened to. */
    public Player getPlayer() {
        return player;
    }

    public void open(Player player) {
        this.player = player;
        onExecute();
        player.openInventory(inventory);
        OPEN.put(player.getUniqueId(), this);
        if (listener == null) {
            listener = new Events();
            Bukkit.getPluginManager().registerEvents(listener, JavaPlugin.getProvidingPlugin(Menu.class));
        }
    }

    public void setItem(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    public void setItem(int slot, ItemCreator item) {
        setItem(slot, item.getItem());
    }

    /** Registers the item for clicks on its slot, in place of the one there. */
    public void addItemMenu(ItemMenu item) {
        itemMenus.put(item.getSlot(), item);
    }

    public ItemMenu findItemMenu(int slot) {
        return itemMenus.get(slot);
    }

    public void clearItemsMenu() {
        itemMenus.clear();
    }

    /**
     * The items under the section at the path, one a key (the key is the id): slot, item (an
     * {@link ItemCreator#buildFrom} spec), name, lore, glow, and commands run by the clicking player.
     */
    public List<ItemMenu> loadItems(PluginConfig config, String path) {
        List<ItemMenu> items = new ArrayList<>();
        ConfigurationSection section = config.getConfigurationSection(path);
        for (String id : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(id);
            items.add(new ItemMenu(id, item.getString("name"), ItemCreator.buildFrom(item.getString("item")),
                    item.getInt("slot"), item.getBoolean("glow"), item.getStringList("lore"), item.getStringList("commands")));
        }
        return items;
    }

    /** Hands the server's inventory events to the menu each player has open. */
    private static final class Events implements Listener {

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            Menu menu = OPEN.get(event.getWhoClicked().getUniqueId());
            if (menu == null) {
                return;
            }
            boolean inMenu = event.getInventory() == menu.inventory;
            if (inMenu ? menu.cancelClick : menu.cancelAwayClick) {
                event.setCancelled(true);
            }
            if (menu.cancelInteract && event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
            }
            if (inMenu) {
                ItemMenu item = menu.findItemMenu(event.getSlot());
                if (item != null) {
                    item.click(event);
                }
                menu.onClick(event);
            }
        }

        @EventHandler
        public void onClose(InventoryCloseEvent event) {
            UUID id = event.getPlayer().getUniqueId();
            Menu menu = OPEN.get(id);
            if (menu != null && event.getInventory() == menu.inventory) {
                OPEN.remove(id);
                menu.onClose();
            }
        }
    }
}
