// Stand-in for the maker's location library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.locations;

import org.bukkit.Location;

public final class LocationUtils {

    private LocationUtils() {
    }

    /** The middle of the location's block across; up and down too with centerY, else at the location's height. */
    public static Location getCenterOf(Location location, boolean centerY) {
        return new Location(location.getWorld(), location.getBlockX() + 0.5,
                centerY ? location.getBlockY() + 0.5 : location.getY(), location.getBlockZ() + 0.5,
                location.getYaw(), location.getPitch());
    }
}
