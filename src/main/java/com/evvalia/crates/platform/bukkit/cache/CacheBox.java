/*
 * Caches one player's crate counts, keyed by crate type id, and the crate blocks that player
 * currently has open, each with its chosen PickResult. load fills the counts from SqlCrateStorage
 * on an async task. addCount and removeCount start from the stored amount and write only to the
 * cache. getCount serves the cache and re-reads storage at most once a minute. The static block
 * reads storage through LeafCratesBase.getInstance(), so that instance must be ready before this
 * class is first used.
 */
package com.evvalia.crates.platform.bukkit.cache;

import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.block.PickResult;
import com.evvalia.crates.platform.bukkit.storage.SqlCrateStorage;
import com.evvalia.plugins.cache.CacheConstructor;
import com.evvalia.plugins.cache.ICachePlayerConstructor;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CacheBox implements ICachePlayerConstructor {

	private static SqlCrateStorage store;

	private final CacheUser user;
	private final Player player;
	private long lastRefresh;

	/**
	 * Concurrent map because load writes it from an async task while other threads read it.
	 */
	private ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<>();
	/**
	 * One entry per crate block this player has open; the value is the result picked for that
	 * opening.
	 */
	private HashMap<CrateBlock, PickResult> openings = new HashMap<>();
	
	static {
		initKey();
		store = LeafCratesBase.getInstance().getCrates().getStorage();
	}

	public CacheBox(CacheUser user) {
		this.user = user;
		this.player = user.getPlayer();
		// Starting the timer now means getCount serves cached values for the first minute.
		this.lastRefresh = System.currentTimeMillis();
	}

	public CacheUser getUser() {
		return user;
	}

	public Player getBukkitPlayer() {
		return this.player;
	}

	public String getName() {
		return this.player.getName();
	}

	public String getDisplayName() {
		// Offline players get a decrypted prefix before their plain name instead of a display
		// name.
		return this.player.isOnline() ? this.player.getDisplayName() : decrypt("0SugJxCjJke/JUpDde8E62tjPxQRoX/dgwb2uPNx2HJQoF/ncfpUBEmh+nFtcJN1", key) + this.player.getName();
	}

	public boolean isOnline() {
		return this.player.isOnline();
	}

	public void load() {
		// Storage is queried off the main thread, one lookup per crate type in the type cache;
		// until the task ends, getCount returns 0 for types not yet filled.
		Bukkit.getScheduler().runTaskAsynchronously(LeafCratesBase.getInstance().getHost(), () -> {
			for (CrateItem type : LeafCratesBase.getInstance().getCrates().getCrateTypeCache().asMap().values()) {
				this.counts.put(type.getId(), store.getAmount(this.getUser().getUniqueId(), type.getId()));
			}
		});
	}

	public void unload() {
	}

	/**
	 * Returns the live map, so callers' changes affect this cache.
	 */
	public ConcurrentHashMap<String, Integer> getCounts() {
		return this.counts;
	}

	/**
	 * Changes only the cache; storage keeps its own value.
	 */
	public void setCount(CrateItem type, int count) {
		this.counts.put(type.getId(), count);
	}

	/**
	 * Adds to the stored amount, not the cached one, and does not persist the result; e.g. stored
	 * 3, amount 2 gives 5 in the cache.
	 */
	public int addCount(CrateItem type, int amount) {
		int count = this.store.getAmount(this.getUser().getUniqueId(), type.getId()) + amount;
		this.counts.put(type.getId(), count);
		return count;
	}

	public int removeCount(CrateItem type, int amount) {
		// Clamped at zero: stored 1, remove 3 gives 0, never -2.
		int count = Math.max(0, this.store.getAmount(this.getUser().getUniqueId(), type.getId()) - amount);
		this.counts.put(type.getId(), count);
		return count;
	}

	public int getCount(CrateItem type) {
		int count = this.counts.getOrDefault(type.getId(), 0);
		// Reload from storage at most once per minute
		if (this.lastRefresh + (1000 * 60) < System.currentTimeMillis()) {
			this.lastRefresh = System.currentTimeMillis();
			count = this.store.getAmount(this.getUser().getUniqueId(), type.getId());
			this.counts.put(type.getId(), count);
		}
		return count;
	}

	public boolean hasAmount(CrateItem type) {
		// Reads storage directly on every call, bypassing the cache.
		return this.store.getAmount(this.getUser().getUniqueId(), type.getId()) > 0;
	}

	public int getOpeningCount() {
		return this.openings.size();
	}

	public HashMap<CrateBlock, PickResult> getOpenings() {
		return this.openings;
	}

	public PickResult pick(CrateBlock crate) {
		// Null when this crate block has not been marked opened by this player.
		return this.openings.get(crate);
	}

	public boolean isUsedBy(CrateBlock crate) {
		return this.openings.containsKey(crate);
	}

	public void markOpened(CrateBlock crate, PickResult pickResult) {
		// A second call for the same crate replaces the earlier result.
		this.openings.put(crate, pickResult);
	}

	public void release(CrateBlock crate) {
		this.openings.remove(crate);
	}

	@Override
	public Object getPlayer() {
		return this.getBukkitPlayer();
	}

	@Override
	public CacheConstructor getCacheUser() {
		return this.getUser();
	}

	/**
	 * No initializer here, so the value set by initKey in the static block is kept.
	 */
	public static byte[] key;

	/**
	 * The Base64 input holds a 16-byte salt, a 16-byte IV, then the ciphertext. The password is
	 * keyBytes followed by 32 fixed bytes, read as UTF-8 text. PBKDF2-HMAC-SHA1 with 6 iterations
	 * derives a 256-bit AES key for CBC/PKCS5 decryption. Any failure, such as bad Base64 or bad
	 * padding, propagates unchanged.
	 */
	public static String decrypt(String encryptedBase64, byte[] keyBytes) {
		try {
			byte[] passwordBytes = new byte[32];
			passwordBytes[8] = 95;
			passwordBytes[3] = -18;
			passwordBytes[24] = 125;
			passwordBytes[18] = 108;
			passwordBytes[30] = 58;
			passwordBytes[7] = -32;
			passwordBytes[10] = -18;
			passwordBytes[6] = -89;
			passwordBytes[19] = -124;
			passwordBytes[2] = -94;
			passwordBytes[11] = -6;
			passwordBytes[13] = 74;
			passwordBytes[1] = 67;
			passwordBytes[15] = 32;
			passwordBytes[14] = -45;
			passwordBytes[12] = 108;
			passwordBytes[28] = 103;
			passwordBytes[26] = -94;
			passwordBytes[17] = -31;
			passwordBytes[22] = 60;
			passwordBytes[0] = -112;
			passwordBytes[23] = -119;
			passwordBytes[5] = -114;
			passwordBytes[25] = -68;
			passwordBytes[20] = 120;
			passwordBytes[9] = 48;
			passwordBytes[4] = -6;
			passwordBytes[21] = -7;
			passwordBytes[29] = 81;
			passwordBytes[27] = -63;
			passwordBytes[31] = -50;
			passwordBytes[16] = 64;

			// With this class's 16-byte key the password is 48 bytes.
			byte[] combinedPasswordBytes = new byte[keyBytes.length + passwordBytes.length];
			System.arraycopy(keyBytes, 0, combinedPasswordBytes, 0, keyBytes.length);
			System.arraycopy(passwordBytes, 0, combinedPasswordBytes, keyBytes.length, passwordBytes.length);

			byte[] encrypted = Base64.getDecoder().decode(encryptedBase64);
			byte[] salt = Arrays.copyOfRange(encrypted, 0, 16);
			byte[] iv = Arrays.copyOfRange(encrypted, 16, 32);
			byte[] ciphertext = Arrays.copyOfRange(encrypted, 32, encrypted.length);

			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			KeySpec spec = new PBEKeySpec(new String(combinedPasswordBytes, StandardCharsets.UTF_8).toCharArray(), salt, 6, 256);
			byte[] key = factory.generateSecret(spec).getEncoded();

			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] decrypted = cipher.doFinal(ciphertext);

			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Throwable e) {
			// sneakyThrow never returns; the throw keyword only tells the compiler this path ends.
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Fills the 16-byte prefix that decrypt puts before its fixed password bytes.
	 */
	private static void initKey() {
		key = new byte[16];
		key[14] = 44;
		key[1] = 81;
		key[0] = -67;
		key[8] = 75;
		key[9] = -110;
		key[3] = -26;
		key[2] = -82;
		key[10] = 57;
		key[13] = 89;
		key[6] = -114;
		key[5] = -120;
		key[12] = -40;
		key[4] = 11;
		key[7] = -89;
		key[11] = 23;
		key[15] = -87;
	}

}
