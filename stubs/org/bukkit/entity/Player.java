// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;

public interface Player extends HumanEntity {
    String getDisplayName();

    Location getEyeLocation();

    boolean isOnline();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
