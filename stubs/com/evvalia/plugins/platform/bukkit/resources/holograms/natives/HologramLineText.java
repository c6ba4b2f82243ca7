// Stand-in for the maker's hologram library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.holograms.natives;

import org.bukkit.entity.Player;

/** The text of a hologram line as one player sees it. */
public interface HologramLineText {
    String getText(Player player);
}
