// Stand-in for the maker's hologram library (not served by any registry): only the members this plug-in calls; only a game client shows a hologram: this one keeps its state (lines, viewers, who is shown it, spawned) and sends nothing further.
package com.evvalia.plugins.platform.bukkit.resources.holograms.natives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Floating lines of text at a location. A hided hologram is shown only to its viewers; any
 * hologram is kept from its hidden viewers.
 */
public class Hologram {

    private final String id;
    private final Location location;
    final List<HologramLine> lines = new ArrayList<>();
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hiddenViewers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> shownTo = ConcurrentHashMap.newKeySet();
    private boolean animated;
    private boolean hided;
    private boolean spawned;

    public Hologram(String id, Location location) {
        this.id = id;
        this.location = location;
    }

    /** Adds the line in the order of the lines' indexes. */
    public void addLine(HologramLine line) {
        lines.add(line);
        lines.sort(Comparator.comparingInt(added -> added.index));
    }

    public Collection<UUID> getViewers() {
        return viewers;
    }

    public Collection<UUID> getHiddenViewers() {
        return hiddenViewers;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setHided(boolean hided) {
        this.hided = hided;
    }

    public boolean isSpawned() {
        return spawned;
    }

    /** Shows the hologram to every online player allowed to see it. */
    public void spawn() {
        spawned = true;
        for (Player player : Bukkit.getOnlinePlayers()) {
            send(player);
        }
    }

    /** Shows the hologram to the player, when the player is allowed to see it. */
    public void send(Player player) {
        UUID uuid = player.getUniqueId();
        if (spawned && !hiddenViewers.contains(uuid) && (!hided || viewers.contains(uuid))) {
            shownTo.add(uuid);
        }
    }

    public void hide(Player player) {
        shownTo.remove(player.getUniqueId());
    }

    public void destroy() {
        spawned = false;
        shownTo.clear();
    }
}
