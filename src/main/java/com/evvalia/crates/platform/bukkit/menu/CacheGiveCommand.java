/*
 * Command, usable from console, that takes a player name, a crate type and an optional amount,
 * then subtracts that many crates. An online player's cached count is lowered at once through
 * CacheBox.removeCount, and the stored amount is lowered on an async task. The sender then gets a
 * confirmation. Messages come from the class's own decrypt. Tab completion offers crate type ids
 * for the second argument.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.core.platform.bukkit.EvvaLiaHolder;
import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.cache.CacheBox;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.cache.objects.User;
import com.evvalia.plugins.platform.bukkit.command.BukkitCommand;
import com.evvalia.plugins.platform.bukkit.command.BukkitSender;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CacheGiveCommand extends BukkitCommand {
	public CacheGiveCommand() {
		super(decrypt("", key));
		this.setDescription(decrypt("", key));
		this.console = true;
	}

	/**
	 * Set by initKey in the static block below; no initializer, so that value stays.
	 */
	public static byte[] key;
	static {
		initKey();
	}

	public boolean execute(BukkitSender sender, String label, String[] args) {
		PluginConfig messages = EvvaLiaHolder.getInstance().getMessages();
		// Fewer than two arguments falls through to the usage preset.
		if (args.length >= 2) {
			User user = User.findBy(args[0]);
			if (user != null) {
				String typeName = args[1];
				int amount = 1;
				if (args.length >= 3) {
					try {
						// A value that fails to parse, such as "abc", leaves the amount at 1 with
						// no message.
						amount = this.getInteger(args[2]);
					} catch (Exception ignored) {}
				}

				CrateManager manager = CrateManager.getInstance();
				CrateItem type = manager.findCrateType(typeName);
				if (type == null) {
					sender.sendMessage(decrypt("", key) + typeName + decrypt("", key));
					return true;
				}

				Player player = Bukkit.getPlayer(user.uuid);
				// Offline players have no cache to update; only storage changes for them.
				if (player != null && player.isOnline()) {
					CacheBox cacheBox = (CacheBox) CacheUser.getCache(player, CacheBox.class);
					// removeCount reads storage before the async removal runs, so the cache gets
					// the old amount minus this amount; stored 5, remove 2 gives 3.
					cacheBox.removeCount(type, amount);
				}

				// Copy needed because amount is reassigned and the lambda needs an effectively
				// final value.
				int finalAmount = amount;
				Bukkit.getScheduler().runTaskAsynchronously(manager.getPlugin().getHost(), () -> {
					manager.getStorage().removeAmount(user.uuid, type.getId(), finalAmount);
				});
				
				sender.sendMessage(decrypt("", key) + amount + decrypt("", key) + type.getName() + decrypt("", key) + user.getUsername() + decrypt("", key));
				return false;
			} else {
				// The configured message has its placeholder replaced by the name that was not
				// found.
				sender.sendMessage(messages.getString(decrypt("", key)).replace(decrypt("", key), args[0]));
				return false;
			}
		} else {
			this.cmdPreset(decrypt("", key));
			return false;
		}
	}

	@Override
	public List tabComplete() {
		if (this.args.length == 2) {
			// Copies the cache's key set into a new list, so the list does not follow later cache
			// changes.
			return new ArrayList(CrateManager.getInstance().getCrateTypeCache().asMap().keySet());
		} else {
			return new ArrayList();
		}
	}

	@Override
	public boolean onExecute(Object sender, String label, String[] args) {
		// A sender that is not a BukkitSender fails here with ClassCastException.
		return this.execute((BukkitSender)sender, label, args);
	}

	/**
	 * Same layout as CacheBox.decrypt: 16-byte salt, 16-byte IV, ciphertext. The password is this
	 * class's key plus its own 32 fixed bytes. The key is 256 bits, derived with 23 iterations.
	 */
	public static String decrypt(String encryptedBase64, byte[] keyBytes) {
		try {
			byte[] passwordBytes = new byte[32];
			passwordBytes[31] = 38;
			passwordBytes[13] = -90;
			passwordBytes[23] = -75;
			passwordBytes[12] = 85;
			passwordBytes[0] = -34;
			passwordBytes[11] = 81;
			passwordBytes[9] = -55;
			passwordBytes[24] = 7;
			passwordBytes[6] = 101;
			passwordBytes[15] = 63;
			passwordBytes[29] = -58;
			passwordBytes[4] = 51;
			passwordBytes[10] = -90;
			passwordBytes[27] = -1;
			passwordBytes[28] = 43;
			passwordBytes[25] = -122;
			passwordBytes[18] = -7;
			passwordBytes[14] = -126;
			passwordBytes[30] = -69;
			passwordBytes[3] = 28;
			passwordBytes[21] = -11;
			passwordBytes[8] = 106;
			passwordBytes[26] = 8;
			passwordBytes[5] = -116;
			passwordBytes[19] = -72;
			passwordBytes[17] = -128;
			passwordBytes[1] = 78;
			passwordBytes[22] = 92;
			passwordBytes[7] = 14;
			passwordBytes[20] = 2;
			passwordBytes[16] = -39;
			passwordBytes[2] = 16;
			
			// Combine the key and the password bytes to create the password
			byte[] combinedPasswordBytes = new byte[keyBytes.length + passwordBytes.length];
			System.arraycopy(keyBytes, 0, combinedPasswordBytes, 0, keyBytes.length);
			System.arraycopy(passwordBytes, 0, combinedPasswordBytes, keyBytes.length, passwordBytes.length);
							

			byte[] encrypted = Base64.getDecoder().decode(encryptedBase64);
			byte[] salt = Arrays.copyOfRange(encrypted, 0, 16);
			byte[] iv = Arrays.copyOfRange(encrypted, 16, 32);
			byte[] ciphertext = Arrays.copyOfRange(encrypted, 32, encrypted.length);

			SecretKeyFactory factory = SecretKeyFactory.getInstance("");
			KeySpec spec = new PBEKeySpec(new String(combinedPasswordBytes, StandardCharsets.UTF_8).toCharArray(), salt, 23, 256);
			byte[] key = factory.generateSecret(spec).getEncoded();

			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] decrypted = cipher.doFinal(ciphertext);
			
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Throwable e) {
			// sneakyThrow never returns; the throw only ends the path for the compiler.
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Fills the 16-byte key this class passes to every decrypt call.
	 */
	private static void initKey() {
		key = new byte[16];
		key[14] = -107;
		key[6] = -79;
		key[7] = -42;
		key[5] = 28;
		key[12] = 121;
		key[11] = 73;
		key[4] = 16;
		key[13] = 36;
		key[15] = -95;
		key[3] = -75;
		key[8] = 11;
		key[1] = -48;
		key[10] = 80;
		key[0] = 47;
		key[2] = -31;
		key[9] = 21;
	}

}
