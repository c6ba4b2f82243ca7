// Stand-in for the maker's text library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** Colour codes ({@code &a}), hex colours ({@code &#RRGGBB}) and the player's placeholders. */
public final class StringUtils {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern COLOR = Pattern.compile("[§&](x([§&][0-9a-fA-F]){6}|#[0-9a-fA-F]{6}|[0-9a-fk-orA-FK-OR])");

    private StringUtils() {
    }

    public static String applyHex(String text) {
        return applyHex(text, true);
    }

    /** Turns hex colours into the server's form; with codes, {@code &} colour codes too. */
    public static String applyHex(String text, boolean codes) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            StringBuilder color = new StringBuilder("§x");
            for (char digit : matcher.group(1).toCharArray()) {
                color.append('§').append(digit);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(color.toString()));
        }
        matcher.appendTail(result);
        return codes ? CODE.matcher(result).replaceAll("§$1") : result.toString();
    }

    /**
     * The text with the player's name for {@code %player%} and, with placeholders, PlaceholderAPI's
     * placeholders filled for the player; colours applied.
     */
    public static String replace(Player player, String text, boolean placeholders) {
        if (player != null) {
            text = text.replace("%player%", player.getName());
            if (placeholders) {
                text = PlaceholderAPI.setPlaceholders(player, text);
            }
        }
        return applyHex(text);
    }

    /** The text without colour codes, written with {@code &} or {@code §}. */
    public static String stripColor(String text) {
        return text == null ? null : COLOR.matcher(text).replaceAll("");
    }
}
