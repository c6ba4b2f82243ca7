// Stand-in for the plug-in's published API library (com.evvalia.products.leafcrates): only the members this plug-in implements.
package com.evvalia.products.leafcrates.platform.bukkit.objects;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A prize a crate can give.
 */
public interface Prize {

    String getId();

    double getChance();

    ItemStack getIcon();

    String getDisplayName();

    List<String> getLore();

    List<String> getBroadcast();

    List<String> getCommands(Player player);

    String applyPlaceholders(String input);

    Rarity getRarity();
}
