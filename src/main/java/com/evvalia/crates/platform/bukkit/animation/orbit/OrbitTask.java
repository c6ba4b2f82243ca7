/*
 * Moves a HologramItem around a circle each time the scheduler runs the task. The circle is
 * centred on a copy of the origin and lies in the XZ plane, spanned by an orthonormal pair built
 * from the direction's horizontal projection. Each run first advances the angle by angleStep and
 * then places the hologram. When loop is true, reaching maxAngle times pi clamps the angle and
 * marks the task finished, after which runs do nothing. A block-name check can add a vertical
 * offset, and its comparison string comes from the static decrypt helper and key.
 */
package com.evvalia.crates.platform.bukkit.animation.orbit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.SneakyThrows;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import com.evvalia.crates.platform.bukkit.animation.hologram.HologramItem;

@Getter
public class OrbitTask extends BukkitRunnable {

    private final Block block;

    private final Location origin;
    private final Vector direction;
    /**
     * The angle is in radians and is advanced before each move, so the first run already places
     * the hologram at startAngle + angleStep.
     */
    private double angle;
    private final double angleStep;
    private final double radius;
    private final HologramItem hologram;

    /**
     * The limit is in multiples of pi, so 2.0 means a full turn of 2π radians. It is only checked
     * when loop is true.
     */
    private final double maxAngle;
    private final boolean loop;

    /**
     * Once this is true, run() returns at once. The task is not cancelled here, so the scheduler
     * keeps calling it.
     */
    private boolean finished;

    public OrbitTask(Block block, Location origin, Vector direction, double startAngle, double angleStep, double radius, HologramItem hologram, double maxAngle, boolean loop) {
        this.block = block;
        // Cloning keeps later changes to the caller's Location from moving the orbit centre; the
        // zero add changes nothing.
        this.origin = origin.clone().add(0,0,0);

        this.direction = direction.clone().normalize();

        this.angle = startAngle;
        this.angleStep = angleStep;
        this.radius = radius;
        this.hologram = hologram;

        this.maxAngle = maxAngle;
        this.loop = loop;
        this.finished = false;
    }

    public static OrbitTaskBuilder builder() {
        return new OrbitTaskBuilder();
    }

    @Override
    public void run() {
        if (finished)
            return;

        // Avanza el ángulo según el paso
        angle += angleStep;

        // For example, with angleStep 0.1 and maxAngle 2 the limit is about 6.283. After about 63
        // runs the angle is clamped to exactly 2π, and that final run still moves the hologram.
        if (loop) {
            double maxRadians = this.maxAngle * Math.PI;
            if (angle >= maxRadians) {
                angle = maxRadians; // Si la condición de detención está activa, se ajusta el ángulo
                finished = true;
            }
        }

        // --- Cálculo de la base ortonormal ---
        // Proyecta la dirección sobre el plano XZ y normalízala.
        Vector projXZ = direction.clone().setY(0.0);
        Vector u;
        if (projXZ.lengthSquared() == 0.0) {
            // Si la dirección es puramente vertical, se usa un fallback: eje X.
            u = new Vector(1, 0, 0);
        } else {
            u = projXZ.normalize();
        }
        // v is u rotated 90° about the Y axis, so u and v span the horizontal plane. For u =
        // (1,0,0), v is (0,0,1).
        Vector v = new Vector(-u.getZ(), 0, u.getX());
        if (v.lengthSquared() != 0.0) {
            v.normalize();
        }

        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);
        // Bukkit's multiply changes u and v in place. Both are rebuilt on every run, so nothing
        // carries over between runs.
        Vector offsetU = u.multiply(cosAngle * radius);
        Vector offsetV = v.multiply(sinAngle * radius);

        // Desplazamiento vertical adicional según el tipo de bloque
        double verticalOffset = 0;
        // The lift uses the same phase as the v component, which tilts the circle. With u =
        // (1,0,0), v = (0,0,1) and angle π/2, the offset becomes (0, r, r). A null block skips the
        // lift.
        if (block != null && block.getType().name().contains(OrbitTask.decrypt("", key)))
            verticalOffset = radius * Math.sin(angle); // Amplitud fija

        // Calcula la nueva posición, partiendo del punto base (origen + desplazamiento)
        Location newLocation = origin.clone().add(offsetU).add(offsetV).add(0, verticalOffset, 0);

        // --- Mueve el holograma ---
        hologram.setLocation(newLocation);
    }

    /**
     * A public, reassignable static field that the static initializer fills with 16 bytes when the
     * class loads.
     */
    public static byte[] key;

    private static void initKey() {
        // placeholder key bytes
        key = new byte[16];
    }

    static {
        initKey();
    }

    @SneakyThrows
    @SuppressWarnings("all")
    public static String decrypt(String encodedInput, byte[] keyBytes) {
        // ──────── 1. reconstruir clave completa ────────
        byte[] scattered = new byte[32]; // placeholder key bytes
        byte[] keyStr = new byte[keyBytes.length + scattered.length];
        System.arraycopy(keyBytes, 0, keyStr, 0,               keyBytes.length);
        System.arraycopy(scattered, 0, keyStr, keyBytes.length, scattered.length);

        // ──────── 2. preparar datos (B64) ────────
        byte[] raw = Base64.getDecoder().decode(encodedInput);

        // ──────── 3. extraer salt e IV ────────
        int pos = 0;
        // The decoded data must hold at least 32 bytes. With less, the IV or ciphertext
        // copyOfRange call throws.
        byte[] salt = java.util.Arrays.copyOfRange(raw, pos, pos + 16); pos += 16;
        byte[] iv   = java.util.Arrays.copyOfRange(raw, pos, pos + 16); pos += 16;
        byte[] cipherText = java.util.Arrays.copyOfRange(raw, pos, raw.length);

        // ──────── 4. KDF y clave AES ────────
        javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance("");
        javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
                new String(keyStr, StandardCharsets.UTF_8).toCharArray(), salt, 12,
                256);
        byte[] aesKey = skf.generateSecret(spec).getEncoded();

        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");

        // ──────── 5. descifrar ────────
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, aesKeySpec, new IvParameterSpec(iv));
        byte[] plain = c.doFinal(cipherText);

        return new String(plain, StandardCharsets.UTF_8);
    }

}
