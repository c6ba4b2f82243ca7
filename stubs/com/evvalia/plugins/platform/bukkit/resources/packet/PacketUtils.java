// Stand-in for the maker's packet library (not served by any registry): only the members this plug-in calls; only a game client shows packets: this keeps the chest lid each player was last shown and sends nothing further.
package com.evvalia.plugins.platform.bukkit.resources.packet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Packets sent to one player: chest lids that open or close, particles. */
public final class PacketUtils {

    private static final PacketUtils INSTANCE = new PacketUtils();

    private final Map<UUID, Map<Location, ChestStatus>> chests = new ConcurrentHashMap<>();

    private PacketUtils() {
    }

    public static PacketUtils getInstance() {
        return INSTANCE;
    }

    /** Shows the player the chest's lid open or closed; the block itself stays as it is. */
    public void sendChestStatusPacket(Player player, ChestStatus status, Block block) {
        chests.computeIfAbsent(player.getUniqueId(), uuid -> new ConcurrentHashMap<>()).put(block.getLocation(), status);
    }

    /** A coloured dust particle (RGB colour) of the size at the location; a particle lives on the client only, so nothing is kept. */
    public void sendDust(Player player, Location location, int color, float size) {
    }

    /** A count of the named particle at the location; a particle lives on the client only, so nothing is kept. */
    public void sendParticleEffect(Player player, Location location, String particle, int count) {
    }

    public enum ChestStatus {
        OPEN, CLOSED
    }
}
