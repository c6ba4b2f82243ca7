/*
 * Adds the particle-sending logic that the shape effects share: nearbyPlayers picks the recipients
 * for a frame and sendEffect delivers one point to one player, either as coloured dust or as a
 * named particle. Subclasses call hasBox, then nearbyPlayers, then sendEffect for each point. Dust
 * colour and size can be set at construction or later through withDust, and parseColor turns a hex
 * string into a colour value.
 */
package com.evvalia.crates.platform.bukkit.rewards.base;

import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.cache.CacheBox;
import com.evvalia.plugins.platform.bukkit.resources.packet.PacketUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public abstract class ParticleEffect extends Effect {
    /**
     * Subclass-visible copies of values that Effect also stores, assigned from the same
     * constructor arguments.
     */
    protected final CrateBlock crateBlock;
    protected final Location location;
    /**
     * 2500 is 50 squared, so recipients must stand within 50 blocks; sendEffect then drops points
     * 30 or more blocks away.
     */
    protected double maxDistanceSquared = 2500.0D;
    protected Integer dustColor;
    protected Float dustSize;

    protected ParticleEffect(String id, String particle, CrateBlock crateBlock, Location location) {
        super(id, particle, crateBlock, location);
        this.crateBlock = crateBlock;
        this.location = location;
    }

    protected ParticleEffect(String id, String particle, CrateBlock crateBlock, Location location, Integer dustColor, Float dustSize) {
        this(id, particle, crateBlock, location);
        this.dustColor = dustColor;
        this.dustSize = dustSize;
    }

    public ParticleEffect withDust(Integer color, Float size) {
        this.dustColor = color;
        this.dustSize = size;
        return this;
    }

    protected List<Player> nearbyPlayers(Location loc) {
        if (loc == null) {
            return new ArrayList<>();
        }

        World world = loc.getWorld();
        if (world == null) {
            return new ArrayList<>();
        }

        List<Player> nearby = new ArrayList<>();
        for (Player online : world.getPlayers()) {
            if (online == null || online.getWorld() != world) continue;

            if (online.getLocation().distanceSquared(loc) > this.maxDistanceSquared)
                continue;

            CacheBox cache = CacheUser.getCache(online, CacheBox.class);
            // Players with no CacheBox, or whose cache reports use of this crate block, are left
            // out.
            if (cache == null || cache.isUsedBy(this.crateBlock)) continue;

            nearby.add(online);
        }

        return nearby;
    }

    protected boolean hasBox() {
        return this.crateBlock.getBox() != null;
    }

    protected void sendEffect(Player player, Location location, int amount) {
        World playerWorld = player.getWorld();
        World locationWorld = location.getWorld();
        if (playerWorld == null || locationWorld == null) {
            return;
        }

        if (player.getLocation().distance(location) >= 30.0d) {
            return;
        }
        String particleName = this.getParticle() != null ? this.getParticle() : "";
        // Dust goes out only when the name is REDSTONE or DUST and a colour is set; otherwise the
        // name, possibly empty, is sent as a normal particle.
        if (isDust(particleName) && this.dustColor != null) {
            // Size is floored at 0.01 and defaults to 1 when unset.
            float size = (this.dustSize != null) ? Math.max(0.01F, this.dustSize) : 1F;
            // Calls sendDust max(1, amount) times, so an amount of 0 still sends one.
            for (long li = 0L; (int)(li >>> 32) < Math.max(1, amount); li += 4294967296L) {
                PacketUtils.getInstance().sendDust(player, location, this.dustColor, size);
            }
        } else {
            PacketUtils.getInstance().sendParticleEffect(player, location, particleName, amount);
        }
    }

    private boolean isDust(String particle) {
        if (particle == null) {
            return false;
        }
        // Trimmed and upper-cased, so " dust " also counts.
        String upper = particle.trim().toUpperCase();
        return upper.equals("REDSTONE") || upper.equals("DUST");
    }

    public static Integer parseColor(String hex) {
        if (hex == null) {
            return null;
        }
        String normalized = hex.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }
        if (normalized.length() != 6) {
            return null;
        }
        try {
            int rgb = Integer.parseInt(normalized, 16);
            // For example "#FF8800" loses the hash and parses to 0xFF8800, and the mask keeps the
            // result within 24 bits; wrong lengths or non-hex text give null.
            return rgb & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
