// Stand-in for the Minecraft server (the host): part of the stand-in server itself, which runs this plug-in in place of a real server.
package org.bukkit.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** The host's world: a name and the block types set in it (air elsewhere); no players. */
public final class HostWorld implements World {
    private final String name;
    private final Map<List<Integer>, Material> types = new ConcurrentHashMap<>();

    public HostWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Player> getPlayers() {
        return List.of();
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new HostBlock(x, y, z);
    }

    private final class HostBlock implements Block {
        private final int x;
        private final int y;
        private final int z;

        private HostBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Location getLocation() {
            return new Location(HostWorld.this, x, y, z);
        }

        /** A snapshot of the block's type as it is now. */
        @Override
        public BlockState getState() {
            Material type = getType();
            return new BlockState() {
                @Override
                public Block getBlock() {
                    return HostBlock.this;
                }

                @Override
                public Material getType() {
                    return type;
                }
            };
        }

        @Override
        public Material getType() {
            return types.getOrDefault(List.of(x, y, z), Material.AIR);
        }

        @Override
        public void setType(Material type) {
            types.put(List.of(x, y, z), type);
        }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            setType(type);
        }

        /** Chests face north, as a chest set without data does; other blocks have no data here. */
        @Override
        public BlockData getBlockData() {
            return getType().name().contains("CHEST") ? (Directional) () -> BlockFace.NORTH : new BlockData() {
            };
        }

        @Override
        public World getWorld() {
            return HostWorld.this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HostBlock && ((HostBlock) o).getWorld() == getWorld()
                    && ((HostBlock) o).x == x && ((HostBlock) o).y == y && ((HostBlock) o).z == z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, x, y, z);
        }
    }
}
