/*
 * Per-tick task behind the floating prize display. Each run re-aims the armor stand or fake item
 * at the opening player and sends every viewer a particle effect 0.6 blocks above the session
 * location. The effect's name comes from decrypt, called with the key set when the class loads.
 */
package com.evvalia.crates.platform.bukkit.animation;

import com.evvalia.plugins.platform.bukkit.resources.nms.entity.types.ArmorStand;
import com.evvalia.plugins.platform.bukkit.resources.nms.entity.types.FakeItem;
import com.evvalia.plugins.platform.bukkit.resources.packet.PacketUtils;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class ParticleTask extends BukkitRunnable {

    final ArmorStand stand;
    final Location location;
    final FakeItem item;
    final PacketUtils packetUtils;
    final CrateSession session;

    /**
     * Set once by the static initializer, before any task is built.
     */
    public static byte[] key;

    static {
        initKey();
    }

    ParticleTask(CrateSession session, ArmorStand stand, Location location, FakeItem item, PacketUtils packetUtils) {
        this.session = session;
        this.stand = stand;
        this.location = location;
        this.item = item;
        this.packetUtils = packetUtils;
    }

    @Override
    public void run() {
        // The display is re-aimed once per viewer, always toward the opening player, so every
        // viewer sees it face the same way.
        for (Player player : session.getViewers()) {
            if (stand != null) stand.setLocation(CrateSession.lookAt(location, session.player));
            if (item != null) item.setLocation(CrateSession.lookAt(location, session.player));

            packetUtils.sendParticleEffect(player, this.session.location.clone().add(0, 0.6, 0), decrypt("", key), 1);
        }
    }

    /**
     * Decrypts a Base64 string laid out as 16 salt bytes, 16 IV bytes, then AES/CBC ciphertext.
     * The password is key1 followed by fixed bytes, and a 256-bit key is derived from it with 24
     * iterations. Any failure, checked or not, propagates unwrapped.
     */
    public static String decrypt(String encryptedString, byte[] key1) {
        try {
            byte[] key2 = "KEY_PLACEHOLDER_0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);

            // The password bytes are key1 and then key2 in that order, so swapping the arguments
            // changes the derived key.
            byte[] combinedKey = new byte[key1.length + key2.length];
            System.arraycopy(key1, 0, combinedKey, 0, key1.length);
            System.arraycopy(key2, 0, combinedKey, key1.length, key2.length);

            byte[] allEncodedBytes = Base64.getDecoder().decode(encryptedString);

            byte[] salt = Arrays.copyOfRange(allEncodedBytes, 0, 16);
            byte[] iv = Arrays.copyOfRange(allEncodedBytes, 16, 32);
            // Input shorter than 32 bytes leaves the salt and IV zero-padded by copyOfRange
            // instead of failing here.
            byte[] encryptedBytes = Arrays.copyOfRange(allEncodedBytes, 32, allEncodedBytes.length);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            KeySpec spec = new PBEKeySpec(new String(combinedKey, StandardCharsets.UTF_8).toCharArray(), salt, 24, 256);
            SecretKey tmp = factory.generateSecret(spec);
            // Only the derived key bytes are kept, rewrapped for AES.
            SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Wrapped in throw so the compiler sees the method end; rethrow itself never returns.
            throw rethrow(t);
        }
    }

    private static void initKey() {
        key = "PLACEHOLDER_KEY1".getBytes(StandardCharsets.UTF_8);
    }

    // rethrows the original throwable unwrapped, checked exceptions included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
