// Stand-in for PlaceholderAPI (another server plug-in): only the member this plug-in calls.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** Fills %player_name% with the player's name; the rest of the text stays as it is. */
    public static String setPlaceholders(Player player, String text) {
        return player == null || text == null ? text : text.replace("%player_name%", player.getName());
    }
}
