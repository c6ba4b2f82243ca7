// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public enum Material {
    AIR, ARROW, BARRIER, BLAZE_ROD, CHEST, TRAPPED_CHEST, ENDER_CHEST, DIAMOND, EMERALD, GOLD_NUGGET,
    GRAY_STAINED_GLASS_PANE, LIME_DYE, RED_DYE, NAME_TAG, NETHER_STAR, PAPER, TRIPWIRE_HOOK, WRITABLE_BOOK;

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    public static Material getMaterial(String name) {
        return BY_NAME.get(name);
    }
}
