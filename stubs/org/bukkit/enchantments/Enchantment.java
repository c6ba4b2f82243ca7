// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment LURE = new Enchantment();

    private Enchantment() {
    }
}
