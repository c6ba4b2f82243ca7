// Stand-in for the plug-in's published API library (com.evvalia.products.leafcrates): only the members this plug-in calls.
package com.evvalia.products.leafcrates.platform.bukkit.events;

import com.evvalia.products.leafcrates.platform.bukkit.objects.Prize;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Fired when a player gets a prize from a crate, for other plug-ins to listen to.
 */
public class CratePrizeReceive extends Event {

    private final Player player;
    private final Prize prize;

    public CratePrizeReceive(Player player, Prize prize) {
        this.player = player;
        this.prize = prize;
    }

    public Player getPlayer() {
        return player;
    }

    public Prize getPrize() {
        return prize;
    }
}
