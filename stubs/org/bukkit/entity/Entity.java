// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

import java.util.UUID;

public interface Entity {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    boolean teleport(Location location);
}
