/*
 * Drives the orbit animation one step per run for 41 steps, then hands over to the effect's
 * start() and cancels itself. Each step moves one particle around the block's center on a bobbing
 * circle. Every 12th step adds a wider, higher ring with a bell, and every 5th step adds a random
 * sparkle. The orbit angle lives on the effect, while the tick and ring counters live here.
 * Particle names come from decrypt, which runs once per particle per viewer.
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

class OrbitParticleTask extends BukkitRunnable {

    final OrbitBlockEffect effect;
    int tick = 0;
    int ring = 0;

    public static byte[] keyPart;

    static {
        initKeyPart();
    }

    OrbitParticleTask(OrbitBlockEffect effect) {
        this.effect = effect;
    }

    @Override
    public void run() {

        // Ticks 0 to 40 draw particles. The run that sees 41 calls start() and cancels, so the
        // task runs 42 times in all.
        if (tick > 40) {
            effect.start();
            cancel();
            return;
        }

        // π/15 per tick gives one full turn every 30 ticks.
        effect.angle += Math.PI / 15; // Orbit speed

        // Create orbiting particle
        double radius = 0.8;
        double x = Math.cos(effect.angle) * radius;
        double z = Math.sin(effect.angle) * radius;

        // Height bobs between 0.2 and 0.8 above center. At tick 0 it is 0.5, and near tick 16
        // sin(1.6) is about 1, which puts it at about 0.8.
        Location particleLocation = effect.center.clone().add(x, 0.5 + Math.sin(tick * 0.1) * 0.3, z);

        for (Player viewer : effect.getViewers()) {
            PacketUtils.getInstance().sendParticleEffect(
                    viewer, particleLocation,
                    decrypt("", keyPart),
                    0
            );
        }

        // Create expanding rings every 12 ticks
        if (tick % 12 == 0) {
            // Rings fire at ticks 0, 12, 24 and 36, so ring runs from 0 to 3. That gives radii
            // 0.3, 0.65, 1.0 and 1.35 at heights 0, 0.15, 0.3 and 0.45.
            double ringRadius = 0.3 + (ring * 0.35);

            // 25 points spaced 2π/25 apart, each sent twice, 0.1 apart vertically.
            for (int i = 0; i < 25; i++) {
                double ringAngle = (2 * Math.PI * i) / 25;
                double ringX = Math.cos(ringAngle) * ringRadius;
                double ringZ = Math.sin(ringAngle) * ringRadius;

                Location ringLocation = effect.center.clone().add(ringX, ring * 0.15, ringZ);

                for (Player viewer : effect.getViewers()) {
                    PacketUtils.getInstance().sendParticleEffect(viewer, ringLocation, decrypt("", keyPart), 0);
                    PacketUtils.getInstance().sendParticleEffect(viewer, ringLocation.clone().add(0, 0.1, 0), decrypt("", keyPart), 0);
                }
            }

            effect.playSound(XSound.BLOCK_NOTE_BLOCK_BELL);

            ring++;
        }

        // Nine sparkles over ticks 0 to 40. Each is offset up to 0.3 either way on x and z and
        // sits 0.5 to 0.9 above center, and it passes 1 as the last argument instead of 0.
        if (tick % 5 == 0) {
            Location sparkle = effect.center.clone().add(
                    (Math.random() - 0.5) * 0.6,
                    0.5 + Math.random() * 0.4,
                    (Math.random() - 0.5) * 0.6
            );

            for (Player viewer : effect.getViewers()) {
                PacketUtils.getInstance().sendParticleEffect(viewer, sparkle, decrypt("", keyPart), 1);
            }
        }

        tick++;
    }

    /**
     * Same steps as BlockParticleEffect.decrypt, but key derivation uses 26 iterations, so a given
     * input yields a different key here.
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
                    .generateSecret(new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 26, 256))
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
     * Rethrows any Throwable unchecked, so decrypt declares no checked exceptions.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
