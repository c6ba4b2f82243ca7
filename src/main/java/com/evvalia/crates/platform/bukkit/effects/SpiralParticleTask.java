/*
 * Draws a rising spiral around the block's center for 41 steps, one particle per viewer per step,
 * then calls the effect's start() and cancels itself. The angle and height it advances are fields
 * of BlockParticleEffect, so the spiral's position is stored on the effect and this task only
 * counts ticks. A hat sound marks every tenth step.
 */
package com.evvalia.crates.platform.bukkit.effects;

import com.evvalia.plugins.platform.bukkit.resources.packet.PacketUtils;
import com.cryptomorin.xseries.XSound;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class SpiralParticleTask extends BukkitRunnable {

    final BlockParticleEffect effect;
    int tick = 0;

    public static byte[] keyPart;

    static {
        initKeyPart();
    }

    SpiralParticleTask(BlockParticleEffect effect) {
        this.effect = effect;
    }

    @Override
    public void run() {

        // Ticks 0 to 40 draw particles, and the run that sees tick 41 ends the animation.
        if (tick > 40) {
            effect.start();
            cancel();
            return;
        }

        // Create spiral using the block center as origin
        double radius = 0.7;
        // π/6 per step is 12 steps per turn. Height rises 0.05 per step, so the last particle, at
        // tick 40, sits 2.05 above center after about 3.4 turns.
        effect.angle += Math.PI / 6;
        effect.height += 0.05;

        double offsetX = Math.cos(effect.angle) * radius;
        double offsetZ = Math.sin(effect.angle) * radius;

        Location particleLocation = effect.center.clone().add(offsetX, effect.height, offsetZ);

        // Send to all viewers
        for (Player viewer : effect.getViewers()) {
            PacketUtils.getInstance().sendParticleEffect(
                    viewer, particleLocation,
                    decrypt("", keyPart),
                    0
            );
        }

        // Five hats play, at ticks 0, 10, 20, 30 and 40.
        if (tick % 10 == 0) {
            effect.playSound(XSound.BLOCK_NOTE_BLOCK_HAT);
        }

        tick++;
    }

    /**
     * Same steps as BlockParticleEffect.decrypt, with 22 iterations in key derivation.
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
                    .generateSecret(new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 22, 256))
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
     * Passes any Throwable out unchecked for decrypt's catch block.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
