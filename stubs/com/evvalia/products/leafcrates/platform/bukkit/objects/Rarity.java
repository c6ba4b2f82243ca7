// Stand-in for the plug-in's published API library (com.evvalia.products.leafcrates): the type of a prize's rarity.
package com.evvalia.products.leafcrates.platform.bukkit.objects;

public interface Rarity {
}
