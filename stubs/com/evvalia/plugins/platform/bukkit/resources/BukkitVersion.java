// Stand-in for the maker's version library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources;

import org.bukkit.Bukkit;

/** Minecraft versions, compared with the one the server runs (its Bukkit version, as in "1.20.4-R0.1-SNAPSHOT"). */
public enum BukkitVersion {
    v1_9(9);

    private final int minor;

    BukkitVersion(int minor) {
        this.minor = minor;
    }

    public boolean isNewerOrEqual() {
        return Integer.parseInt(Bukkit.getBukkitVersion().split("[.-]")[1]) >= minor;
    }
}
