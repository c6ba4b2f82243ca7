// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every method of the listener marked @EventHandler that takes one event. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to each registered handler whose parameter type it is. */
    void callEvent(Event event);
}
