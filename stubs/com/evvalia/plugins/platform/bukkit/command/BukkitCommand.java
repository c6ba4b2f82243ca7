// Stand-in for the maker's command library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.command;

import com.evvalia.core.platform.bukkit.cache.CacheUser;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A command run by the server: each run fills {@link #label}, {@link #args} and {@link #player}
 * (null for the console), refuses the console unless {@link #console} is set, then calls
 * {@link #onExecute} with the sender wrapped in a {@link BukkitSender}.
 */
public abstract class BukkitCommand extends Command {

    public boolean console;
    public Player player;
    public String[] args;
    public String label;
    private BukkitSender sender;

    protected BukkitCommand(String name) {
        super(name);
    }

    public abstract boolean onExecute(Object sender, String label, String[] args);

    public abstract List tabComplete();

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        this.sender = new BukkitSender(sender);
        this.label = commandLabel;
        this.args = args;
        this.player = this.sender.isPlayer() ? (Player) sender : null;
        if (player == null && !console) {
            sender.sendMessage("§cEste comando só pode ser usado por jogadores.");
            return false;
        }
        return onExecute(this.sender, commandLabel, args);
    }

    /** The number written in the argument; throws NumberFormatException when there is none. */
    public Integer getInteger(String value) {
        return Integer.valueOf(value.trim());
    }

    /** Tells the sender how the command is written. */
    public void cmdPreset(String usage) {
        sender.sendMessage("§cUtilize: /" + label + " " + usage);
    }

    /** The caches of the player running the command. */
    public CacheUser getCacheUser() {
        return CacheUser.getCache(player);
    }
}
