/*
 * Draws a column of particles rising above an OrbitBlockEffect's center. Each run sends three
 * particle packets to every viewer: one centered and two offset diagonally by 0.1, at a height
 * that climbs 0.05 per run. The task cancels itself after 21 runs. Particle names come from
 * decrypt, which splits a Base64 bundle into salt, IV and ciphertext, derives an AES key from key
 * plus a 32-byte block, and decrypts.
 */
package com.evvalia.crates.platform.bukkit.effects;

import com.evvalia.plugins.platform.bukkit.resources.packet.PacketUtils;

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

class RisingColumnTask extends BukkitRunnable {
    final OrbitBlockEffect effect;
    int ticks = 0;

    RisingColumnTask(OrbitBlockEffect effect) {
        this.effect = effect;
    }

    @Override
    public void run() {
        // Ticks 0 through 20 emit, so there are 21 runs, and the top height is 1 + 20 * 0.05 = 2.0
        // above center.
        if (ticks > 20) {
            cancel();
            return;
        }

        for (Player player : effect.getViewers()) {
            Location location = effect.center.clone().add(0, 1 + ticks * 0.05, 0);
            // The centered particle uses a last argument of 8, while the two flanking ones use 1.
            PacketUtils.getInstance().sendParticleEffect(player, location, decrypt("", key), 8);
            PacketUtils.getInstance().sendParticleEffect(player, location.clone().add(0.1, 0, 0.1), decrypt("", key), 1);
            // The mirrored offset on the opposite diagonal makes the side particles flank the
            // center one symmetrically.
            PacketUtils.getInstance().sendParticleEffect(player, location.clone().add(-0.1, 0, -0.1), decrypt("", key), 1);
        }

        ticks++;
    }

    /**
     * Prepended to the password in every decrypt call of this class; it is public and static, so
     * reassigning it changes all later results.
     */
    public static byte[] key = new byte[16];

    // Input is Base64 of: salt (16 bytes), IV (16 bytes), AES/CBC ciphertext
    public static String decrypt(String encryptedData, byte[] extraPassword) {
        try {
            byte[] encryptedPassword = new byte[32];
            // The combined password is extraPassword then 32 more bytes, so a 16-byte key gives 48
            // bytes.
            byte[] combinedPassword = new byte[extraPassword.length + encryptedPassword.length];
            System.arraycopy(extraPassword, 0, combinedPassword, 0, extraPassword.length);
            System.arraycopy(encryptedPassword, 0, combinedPassword, extraPassword.length, encryptedPassword.length);

            byte[] decodedData = Base64.getDecoder().decode(encryptedData);
            byte[] salt = Arrays.copyOfRange(decodedData, 0, 16);
            byte[] iv = Arrays.copyOfRange(decodedData, 16, 32);
            // Layout is bytes 0-15 salt, 16-31 IV, and the rest ciphertext; decoded input under 32
            // bytes makes a copy throw.
            byte[] encryptedBytes = Arrays.copyOfRange(decodedData, 32, decodedData.length);

            // Invalid UTF-8 byte sequences turn into replacement characters before they reach the
            // key factory.
            String password = new String(combinedPassword, StandardCharsets.UTF_8);

            // 26 iterations here; the salt and the iteration count must match what produced the
            // data, or the derived key differs.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 26, 256);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = factory.generateSecret(spec).getEncoded();
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // Padding is verified here, so a mismatched key or IV normally fails with
            // BadPaddingException.
            byte[] decryptedData = cipher.doFinal(encryptedBytes);

            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            // Failures are rethrown unwrapped, so checked crypto exceptions reach run's caller.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked, so callers need not declare checked exceptions.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
