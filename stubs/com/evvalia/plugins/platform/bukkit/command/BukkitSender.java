// Stand-in for the maker's command library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.command;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The sender of a command, player or console. */
public class BukkitSender {

    private final CommandSender sender;

    public BukkitSender(CommandSender sender) {
        this.sender = sender;
    }

    public boolean isPlayer() {
        return sender instanceof Player;
    }

    public void sendMessage(String message) {
        sender.sendMessage(message);
    }
}
