// Stand-in for the maker's menu library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.menu;

import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringHooks;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One clickable item of a menu: its slot, its item, and the name and lore that {@link #build}
 * writes on it with the hooks' placeholders filled; a click runs its handler, then its commands
 * as the player who clicked.
 */
public class ItemMenu {

    private final String id;
    private final String name;
    private final ItemCreator itemCreator;
    private final int slot;
    private final boolean glow;
    private final List<String> lore;
    private final List<String> commands;
    private StringHooks[] hooks = new StringHooks[0];
    private ItemMenuClick click;
    private ItemCreator built;
    private Player player;

    public ItemMenu(String id, int slot, ItemStack item) {
        this(id, null, new ItemCreator(item), slot, false, null, new ArrayList<>());
    }

    public ItemMenu(String id, String name, ItemCreator itemCreator, int slot, boolean glow, List<String> lore, List<String> commands) {
        this.id = id;
        this.name = name;
        this.itemCreator = itemCreator;
        this.slot = slot;
        this.glow = glow;
        this.lore = lore;
        this.commands = commands;
    }

    public String getId() {
        return id;
    }

    public int getSlot() {
        return slot;
    }

    /** The item as last built, or as given when it was never built. */
    public ItemCreator getItemCreator() {
        return built != null ? built : itemCreator;
    }

    public void setHooks(StringHooks... hooks) {
        this.hooks = hooks;
    }

    public ItemMenu onClick(ItemMenuClick click) {
        this.click = click;
        return this;
    }

    /** Writes the name and lore, with the placeholders filled for the player, on a copy of the item. */
    public ItemMenu build(Player player) {
        this.player = player;
        ItemCreator creator = new ItemCreator(itemCreator.getItem().clone());
        if (name != null) {
            creator.name(process(name));
        }
        if (lore != null) {
            List<String> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(process(line));
            }
            creator.lore(lines);
        }
        built = creator.glow(glow);
        return this;
    }

    /** Puts this item in the menu, at its slot. */
    public void add(Menu menu) {
        menu.addItemMenu(this);
        menu.getInventory().setItem(slot, getItemCreator().getItem());
    }

    void click(InventoryClickEvent event) {
        if (click != null) {
            click.onClick(event);
        }
        for (String command : commands) {
            Bukkit.dispatchCommand(event.getWhoClicked(), process(command));
        }
    }

    private String process(String text) {
        for (StringHooks hook : hooks) {
            text = hook.process(player, text);
        }
        return text;
    }
}
