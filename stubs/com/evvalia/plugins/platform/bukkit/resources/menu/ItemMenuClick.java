// Stand-in for the maker's menu library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.menu;

import org.bukkit.event.inventory.InventoryClickEvent;

/** What a click on one menu item does. */
public interface ItemMenuClick {
    void onClick(InventoryClickEvent event);
}
