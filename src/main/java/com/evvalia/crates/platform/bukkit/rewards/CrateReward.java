/*
 * Holds one crate reward's settings and turns them into a reward item and a particle effect placed
 * at a crate block. buildItemStack builds the item from its item string. createReward reads the
 * optional configuration section, works out a spawn location, colour, size, particle and trail,
 * and then picks one shape effect class from a configured effect name. Every configuration key and
 * effect name it uses is produced at run time by decrypt, which unpacks a Base64 blob into salt,
 * IV and AES-CBC ciphertext. decrypt derives its AES key from the static key array joined with a
 * 32-byte pepper array, and the static initializer sets key before any decrypt call can run.
 */
package com.evvalia.crates.platform.bukkit.rewards;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.rewards.base.ParticleEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.AlternatingRingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.CounterSpiralEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.CrossEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.DoubleHelixEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.DualOrbitEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.ExpandingRingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.ExpandingVortexEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.FourArmSpinEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.HaloEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.HelixEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.OrbitRingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.OrbitRingsEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.PulsingCircleEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.PulsingRingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.RandomBurstEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.RandomSpiralEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.RingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.RisingSpiralEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.SpiralEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.SpiralRingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.StarRingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.SpiralTrailEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.StarBurstEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.TiltedRingEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.TrailingOrbitEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.TripleOrbitEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.TwinCircleEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.TwinOrbitEffect;
import com.evvalia.crates.platform.bukkit.effects.shapes.WaveRingEffect;
import com.evvalia.plugins.PluginLoader;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.locations.LocationUtils;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.particles.XParticle;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.SneakyThrows;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Lombok generates a getter for each instance field, including config, but not for the static key
 * array.
 */
@Getter
public class CrateReward {
    private final String name;
    private final XMaterial material;
    private final String id;
    private final String item;
    /**
     * Flags copied as given; nothing in this class reads oneTime, stackable or global, so their
     * meaning rests with callers.
     */
    private final boolean oneTime;
    private final boolean stackable;
    private final boolean global;
	/**
	 * Optional section holding the particle settings; when it is null, createReward yields no
	 * effect.
	 */
	private final ConfigurationSection config;

	/**
	 * id and name are both Strings and come first, in that order, so swapping them at a call site
	 * compiles without error.
	 */
	public CrateReward(String id, String name, XMaterial material, String item,
			boolean oneTime, boolean stackable, boolean global, ConfigurationSection config) {
		this.id = id;
		this.name = name;
		this.material = material;
		this.item = item;
		this.stackable = stackable;
		this.global = global;
		this.oneTime = oneTime;
		this.config = config;
	}
	
	public ItemStack buildItemStack() {
		// Returns null when item is null or only whitespace (for example "  " trims to empty);
		// otherwise the item string is delegated to ItemCreator and its built ItemStack is
		// returned.
		return item != null && !item.trim().isEmpty() ? ItemCreator.buildFrom(item).getItem() : null;
	}
    
    /**
     * Returns null or a new effect bound to the given crate block; callers must handle null, both
     * for a missing section and for a disabled one.
     */
    public ParticleEffect createReward(CrateBlock crateBlock) {
		if (this.config == null) {
			return null;
		}
		
		ParticleEffect particleEffect;
		
		// An enabling flag in the section gates the effect; when it reads false, no location or
		// particle settings are read at all.
		if (!this.config.getBoolean(decrypt("", key))) {
			return null;
		}

		// this is the base spawn location
		Location center = LocationUtils.getCenterOf(crateBlock.getLocation(), true).clone();
		// shifted down one block plus the configured vertical offset
		Location location = center.add(0.0, -1.0 + this.config.getDouble(decrypt("", key)), 0.0);

		Integer dustColor = ParticleEffect.parseColor(this.config.getString(decrypt("", key)));
		// Size falls back to 1.0 when the key is absent and is narrowed from double to float.
		Float dustSize = (float) this.config.getDouble(decrypt("", key), 1D);
		String particle = this.config.getString(decrypt("", key));
		// When the checked class is present, the configured name is resolved through XParticle,
		// and an unknown name falls back to WITCH; otherwise the raw configured string is passed
		// on unchanged.
		if (PluginLoader.hasClass(decrypt("", key))) {
			particle = XParticle
					.of(this.config.getString(decrypt("", key)))
					.orElse(XParticle.WITCH).name();
		}
		// An empty particle name becomes null, so effects receive either null or a non-empty name.
		if (particle != null && particle.isEmpty()) particle = null;
		String trail = this.config.getString(decrypt("", key));

		// A default name is passed to getString, and the next line supplies a fallback if null
		// still comes back.
		String effectType = this.config.getString(decrypt("", key), decrypt("", key));

		// The fallback name is used exactly as produced, while a configured value is uppercased
		// first, so configured names match regardless of their case.
		if (effectType == null) effectType = decrypt("", key);
		else effectType = effectType.toUpperCase();

		// effect names are matched by hash first, then by their decrypted name
		int effectIndex = -1;
		// Each case checks the name's hash and then confirms with equals, so two names that share
		// a hash cannot select the wrong index. An unmatched name leaves effectIndex at -1.
		switch (effectType.hashCode()) {
			case -2008618103:
				if (effectType.equals(decrypt("", key))) effectIndex = 5;
				break;
			case -1837439993:
				if (effectType.equals(decrypt("", key))) effectIndex = 6;
				break;
			case -1725495772:
				if (effectType.equals(decrypt("", key))) effectIndex = 2;
				break;
			case -1706655308:
				if (effectType.equals(decrypt("", key))) effectIndex = 9;
				break;
			case -1544678585:
				if (effectType.equals(decrypt("", key))) effectIndex = 4;
				break;
			case -1182892123:
				if (effectType.equals(decrypt("", key))) effectIndex = 18;
				break;
			case -1103714243:
				if (effectType.equals(decrypt("", key))) effectIndex = 11;
				break;
			case -834049916:
				if (effectType.equals(decrypt("", key))) effectIndex = 8;
				break;
			case -816810536:
				if (effectType.equals(decrypt("", key))) effectIndex = 27;
				break;
			case -656471020:
				if (effectType.equals(decrypt("", key))) effectIndex = 23;
				break;
			case -400634709:
				if (effectType.equals(decrypt("", key))) effectIndex = 16;
				break;
			case -161235862:
				if (effectType.equals(decrypt("", key))) effectIndex = 3;
				break;
			case 52307485:
				if (effectType.equals(decrypt("", key))) effectIndex = 21;
				break;
			case 65373110:
				if (effectType.equals(decrypt("", key))) effectIndex = 0;
				break;
			case 78166382:
				// Index 28 has no case in the next switch, so this name ends up at the default
				// branch, like an unmatched name.
				if (effectType.equals(decrypt("", key))) effectIndex = 28;
				break;
			case 183360123:
				if (effectType.equals(decrypt("", key))) effectIndex = 26;
				break;
			case 208815051:
				if (effectType.equals(decrypt("", key))) effectIndex = 17;
				break;
			case 317002352:
				if (effectType.equals(decrypt("", key))) effectIndex = 22;
				break;
			case 561159655:
				if (effectType.equals(decrypt("", key))) effectIndex = 10;
				break;
			case 594318317:
				if (effectType.equals(decrypt("", key))) effectIndex = 1;
				break;
			case 812244489:
				if (effectType.equals(decrypt("", key))) effectIndex = 15;
				break;
			case 973182498:
				if (effectType.equals(decrypt("", key))) effectIndex = 14;
				break;
			case 1056779229:
				if (effectType.equals(decrypt("", key))) effectIndex = 24;
				break;
			case 1297884426:
				if (effectType.equals(decrypt("", key))) effectIndex = 19;
				break;
			case 1345638323:
				if (effectType.equals(decrypt("", key))) effectIndex = 20;
				break;
			case 1505757858:
				if (effectType.equals(decrypt("", key))) effectIndex = 7;
				break;
			case 1931325946:
				if (effectType.equals(decrypt("", key))) effectIndex = 13;
				break;
			case 2018439134:
				if (effectType.equals(decrypt("", key))) effectIndex = 12;
				break;
			case 2053244755:
				if (effectType.equals(decrypt("", key))) effectIndex = 25;
				break;
			default:
				break;
		}

		// Maps the index to a shape class. Every constructor gets the same six arguments in the
		// same order: trail, particle, crate block, location, colour and size.
		switch (effectIndex) {
			case 0:
				particleEffect = new OrbitRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 1:
				particleEffect = new DualOrbitEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 2:
				particleEffect = new TwinOrbitEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 3:
				particleEffect = new TripleOrbitEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 4:
				particleEffect = new TrailingOrbitEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 5:
				particleEffect = new RingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 6:
				particleEffect = new WaveRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 7:
				particleEffect = new PulsingRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 8:
				particleEffect = new ExpandingRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 9:
				particleEffect = new TiltedRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 10:
				particleEffect = new HelixEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 11:
				particleEffect = new DoubleHelixEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 12:
				particleEffect = new SpiralEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 13:
				particleEffect = new FourArmSpinEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 14:
				particleEffect = new SpiralRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 15:
				particleEffect = new StarRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 16:
				particleEffect = new CounterSpiralEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 17:
				particleEffect = new StarBurstEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 18:
				particleEffect = new RandomBurstEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 19:
				particleEffect = new CrossEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 20:
				particleEffect = new HaloEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 21:
				particleEffect = new AlternatingRingEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 22:
				particleEffect = new OrbitRingsEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 23:
				particleEffect = new SpiralTrailEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 24:
				particleEffect = new RisingSpiralEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 25:
				particleEffect = new RandomSpiralEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 26:
				particleEffect = new TwinCircleEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			case 27:
				particleEffect = new PulsingCircleEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
			default:
				// Handles -1 (unknown or unmatched name) and 28, so any effect name yields some
				// effect once the section is enabled.
				particleEffect = new ExpandingVortexEffect(trail, particle, crateBlock, location, dustColor, dustSize);
				break;
		}

		return particleEffect;
    }

	/**
	 * Public, static and mutable, so it is shared by every decrypt call made through createReward.
	 */
	public static byte[] key;
	
	static {
		// Runs once when the class loads, before createReward can call decrypt with key.
		initKey();
	}
	
	/**
	 * Allocates a fresh 16-byte array, which sets the length of the key part of the password in
	 * decrypt.
	 */
	private static void initKey() {
		// placeholder key material
		key = new byte[16];
	}
	
	/**
	 * Lombok's SneakyThrows rethrows checked crypto exceptions, such as an unknown algorithm or
	 * bad padding, without declaring them, so any failure reaches the caller of createReward as an
	 * exception.
	 */
	@SneakyThrows
	public static String decrypt(String encryptedData, byte[] key) {
	        // placeholder key material
	        byte[] pepper = new byte[32];

	        // The password is the key bytes followed by the pepper bytes; with a 16-byte key it is
	        // 16 + 32 = 48 bytes long.
	        byte[] password = new byte[key.length + pepper.length];
	        System.arraycopy(key, 0, password, 0, key.length);
	        System.arraycopy(pepper, 0, password, key.length, pepper.length);
	        
	        // Expected layout of the decoded bytes: 16 bytes of salt, 16 bytes of IV, then the
	        // ciphertext. For example, 64 decoded bytes give salt 0-15, IV 16-31 and two 16-byte
	        // AES blocks of ciphertext.
	        byte[] data = Base64.getDecoder().decode(encryptedData);
	        byte[] salt = Arrays.copyOfRange(data, 0, 16);
	        byte[] iv = Arrays.copyOfRange(data, 16, 32);
	        byte[] encrypted = Arrays.copyOfRange(data, 32, data.length);

	        SecretKeyFactory factory = SecretKeyFactory.getInstance("");
	        // The password bytes are first decoded as UTF-8 into chars. The derivation uses 17
	        // iterations and a 256-bit output length, which fixes the AES key at 32 bytes.
	        KeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 17, 256);
	        byte[] derivedKey = factory.generateSecret(spec).getEncoded();

	        SecretKeySpec secretKey = new SecretKeySpec(derivedKey, "AES");
	        // CBC mode needs the IV taken from bytes 16-31; decrypting with a different IV
	        // corrupts the first block of plaintext.
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
	        
	        // doFinal removes the PKCS5 padding, so the result is exactly the original plaintext
	        // bytes, which are then read back as UTF-8.
	        byte[] decrypted = cipher.doFinal(encrypted);
	        return new String(decrypted, StandardCharsets.UTF_8);
	}
}
