/*
 * Collects the nine OrbitTask settings through chained setters and passes them unchanged to the
 * OrbitTask constructor in build(). Unset fields keep Java defaults of null, 0 and false, so
 * building without origin or direction fails when the constructor clones them. toString joins
 * every field with separator strings produced by this class's own decrypt helper and static key.
 */
package com.evvalia.crates.platform.bukkit.animation.orbit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

import com.evvalia.crates.platform.bukkit.animation.hologram.HologramItem;

public class OrbitTaskBuilder {

	private Block block;

	private Location origin;
	private Vector direction;
	private double startAngle;
	private double angleStep;
	private double radius;
	private HologramItem hologram;

	private double maxAngle;
	private boolean loop;

	public static byte[] key;

	private static void initKey() {
		// placeholder key bytes
		key = new byte[16];
	}

	static {
		initKey();
	}

	/**
	 * The constructor is package-private, so outside callers get a builder through
	 * OrbitTask.builder().
	 */
	OrbitTaskBuilder() {
	}

	public OrbitTaskBuilder block(Block block) {
		this.block = block;
		return this;
	}

	public OrbitTaskBuilder origin(Location origin) {
		this.origin = origin;
		return this;
	}

	public OrbitTaskBuilder direction(Vector direction) {
		this.direction = direction;
		return this;
	}

	public OrbitTaskBuilder startAngle(double startAngle) {
		this.startAngle = startAngle;
		return this;
	}

	public OrbitTaskBuilder angleStep(double angleStep) {
		this.angleStep = angleStep;
		return this;
	}

	public OrbitTaskBuilder radius(double radius) {
		this.radius = radius;
		return this;
	}

	public OrbitTaskBuilder hologram(HologramItem hologram) {
		this.hologram = hologram;
		return this;
	}

	public OrbitTaskBuilder maxAngle(double maxAngle) {
		this.maxAngle = maxAngle;
		return this;
	}

	public OrbitTaskBuilder loop(boolean loop) {
		this.loop = loop;
		return this;
	}

	/**
	 * Every call creates a new task from the current values, so one builder can produce several
	 * tasks. Those tasks share the same HologramItem. The constructor clones origin and direction,
	 * so later builder changes do not reach tasks already built.
	 */
	public OrbitTask build() {
		return new OrbitTask(block, origin, direction, startAngle, angleStep, radius, hologram, maxAngle, loop);
	}

	@Override
	public String toString() {
		// Ten decrypt calls run on each toString, and each one repeats the key derivation and AES
		// decryption.
		return decrypt("", key) + block + decrypt("", key)
				+ origin + decrypt("", key) + direction
				+ decrypt("", key) + startAngle
				+ decrypt("", key) + angleStep + decrypt("", key)
				+ radius + decrypt("", key) + hologram
				+ decrypt("", key) + maxAngle
				+ decrypt("", key) + loop + decrypt("", key);
	}

	/**
	 * Uses the same layout as OrbitTask.decrypt: a passphrase of keyBytes plus 32 bytes, Base64
	 * input split into salt, IV and ciphertext, a 256-bit PBEKeySpec key, and
	 * AES/CBC/PKCS5Padding. The only difference is the iteration count, 16 here against 12 there,
	 * so equal inputs yield different AES keys in the two helpers.
	 */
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
		// Decoded input shorter than 32 bytes makes one of these slices throw.
		byte[] salt = java.util.Arrays.copyOfRange(raw, pos, pos + 16); pos += 16;
		byte[] iv   = java.util.Arrays.copyOfRange(raw, pos, pos + 16); pos += 16;
		byte[] cipherText = java.util.Arrays.copyOfRange(raw, pos, raw.length);

		// ──────── 4. KDF y clave AES ────────
		javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance("");
		javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
				new String(keyStr, StandardCharsets.UTF_8).toCharArray(), salt, 16,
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
