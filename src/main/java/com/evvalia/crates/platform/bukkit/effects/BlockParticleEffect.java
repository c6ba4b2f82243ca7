/*
 * Runs a crate opening animation that opens the chest, plays a pling and schedules a
 * SpiralParticleTask, which calls start() once its spiral ends. The constructor picks the viewers,
 * centers the effect in the block and turns its yaw toward the block's facing. The angle and
 * height fields hold the spiral's position, and the task advances them each tick. The static
 * initializer fills keyPart before any instance exists, so decrypt calls in alignYaw can use it.
 */
package com.evvalia.crates.platform.bukkit.effects;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.animation.CrateSession;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.PickResult;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;
import com.cryptomorin.xseries.XBlock;
import com.cryptomorin.xseries.XSound;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/**
 * Block-based spiral particle effect.
 */
public class BlockParticleEffect extends CrateSession {

    private final CrateBlock crate;
    private final PickResult pickResult;
    private final BlockState block;
    private final Player player;
    /**
     * Block corner plus 0.5 on each axis, so a block at (10, 64, -3) gives (10.5, 64.5, -2.5), its
     * middle. alignYaw writes its yaw onto this same Location.
     */
    final Location center;

    double angle = 0;
    double height = 0;

    public static byte[] keyPart;

    static {
        initKeyPart();
    }

    public BlockParticleEffect(Player player, Location blockLocation, BlockState block,
                               CrateBlock crate, PickResult pickResult) {
        // Viewers are only the opening player while DefaultSettings.autoSave is true, and
        // otherwise every player in the block's world when the effect is built.
        super(player,
                DefaultSettings.autoSave.get() ? Collections.singletonList(player) : blockLocation.getWorld().getPlayers(),
                blockLocation, block, crate, pickResult);
        this.player = player;
        this.block = block;
        this.center = blockLocation.clone().add(0.5, 0.5, 0.5);
        this.crate = crate;
        this.pickResult = pickResult;

        // Set proper yaw based on block direction
        alignYaw();
    }

    private void alignYaw() {
        BlockFace direction = XBlock.getDirection(block.getBlock());

        // Yaw stays untouched when the block has no direction or its type name lacks the decrypted
        // text.
        if (direction == null || !block.getType().name().contains(decrypt("", keyPart))) return;

        // Faces other than these four, such as UP or DOWN, match no case and keep the yaw
        // unchanged.
        switch (direction) {
            case NORTH:
                center.setYaw(180);
                break;
            case SOUTH:
                center.setYaw(0);
                break;
            case WEST:
                center.setYaw(90);
                break;
            case EAST:
                center.setYaw(-90);
                break;
        }
    }

    @Override
    public void runAnimation() {
        openChest();
        startParticles();
        playSound(XSound.BLOCK_NOTE_BLOCK_PLING);
    }

    /**
     * Zero delay and a one-tick period, so the spiral advances once per server tick.
     */
    private void startParticles() {
        // Spiral rising around the block, one step per tick
        new SpiralParticleTask(this).runTaskTimer(LeafCratesBase.getInstance().getHost(), 0, 1);
    }

    /**
     * Joins keyPrefix and 32 more bytes into a password read as UTF-8. It Base64-decodes data and
     * splits it into a 16-byte salt, a 16-byte IV and the ciphertext, then derives a 256-bit key
     * with 8 iterations and decrypts with AES/CBC/PKCS5Padding. Input that decodes to fewer than
     * 32 bytes makes a copyOfRange call throw, and every failure leaves through sneakyThrow.
     */
    public static String decrypt(String data, byte[] keyPrefix) {
        try {
            // secret key bytes (placeholder)
            byte[] keySuffix = new byte[32];
            byte[] password = new byte[keyPrefix.length + keySuffix.length];
            System.arraycopy(keyPrefix, 0, password, 0, keyPrefix.length);
            System.arraycopy(keySuffix, 0, password, keyPrefix.length, keySuffix.length);
            byte[] decoded = Base64.getDecoder().decode(data);
            byte[] salt = Arrays.copyOfRange(decoded, 0, 16);
            byte[] iv = Arrays.copyOfRange(decoded, 16, 32);
            byte[] cipherText = Arrays.copyOfRange(decoded, 32, decoded.length);
            byte[] encoded = SecretKeyFactory.getInstance("")
                    .generateSecret(new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 8, 256))
                    .getEncoded();
            SecretKeySpec spec = new SecretKeySpec(encoded, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private static void initKeyPart() {
        // secret key bytes (placeholder)
        keyPart = new byte[16];
    }

    /**
     * T is inferred as RuntimeException at the call, so checked exceptions pass out undeclared.
     * The return type lets callers write throw sneakyThrow(error), so the catch block needs no
     * return.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
