// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data of a block that faces a way, such as a chest. */
public interface Directional extends BlockData {
    BlockFace getFacing();
}
