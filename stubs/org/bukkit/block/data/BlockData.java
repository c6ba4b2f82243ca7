// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.block.data;

/** The state of a block beside its type. */
public interface BlockData {
}
