/*
 * Gives crate boxes to one or more players from a console-capable command. runCommand picks the
 * targets from args[0]: all online players, all players in the sender's world, or one user looked
 * up by name. It reads the crate type from args[1] and an optional amount from args[2]. For each
 * target it raises the cached box count, sends the configured lines and queues an asynchronous
 * storage write. Command texts come from decrypt, which uses keyBytes, filled by the static
 * initializer before any instance exists. tabComplete suggests crate type names.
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
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CrateGiveCommand extends BukkitCommand {

	public CrateGiveCommand() {
		super(decrypt("", keyBytes));
		setDescription(decrypt("", keyBytes));
		console = true;
	}

	public boolean runCommand(BukkitSender sender, String label, String[] args) {
		PluginConfig messages = EvvaLiaHolder.getInstance().getMessages();
		if (args.length >= 2) {
			List<UUID> uuids = new ArrayList<>();
			List<String> players = new ArrayList<>();
			// The first pair of keywords targets every online player and records each one's
			// display name for the summary.
			if (args[0].equalsIgnoreCase(decrypt("", keyBytes)) || args[0].equalsIgnoreCase(decrypt("", keyBytes))) {
				for (Player player : Bukkit.getOnlinePlayers()) {
					uuids.add(player.getUniqueId());
					players.add(player.getDisplayName());
				}
			} else if (args[0].equalsIgnoreCase(decrypt("", keyBytes)) || args[0].equalsIgnoreCase(decrypt("", keyBytes))) {
				if (sender.isPlayer()) {
					// The world option only works for a player sender, since it reads that
					// player's world; console senders get an error and a false return.
					for (Player player : super.player.getWorld().getPlayers()) {
						uuids.add(player.getUniqueId());
						players.add(player.getDisplayName());
					}
				} else {
					sender.sendMessage(decrypt("", keyBytes));
					return false;
				}
			} else {
				// Any other first argument is treated as a user name. If it is not found, the
				// configured message with the name substituted is sent and the command stops.
				User user = User.findBy(args[0]);
				if (user != null) {
					uuids.add(user.uuid);
					players.add(user.username);
				} else {
					sender.sendMessage(
							messages.getString(decrypt("", keyBytes)).replace(decrypt("", keyBytes), args[0])
					);
					return false;
				}
			}

			// Reached when the chosen group has nobody in it, such as an empty world or no players
			// online.
			if (uuids.isEmpty()) {
				sender.sendMessage(decrypt("", keyBytes));
				return false;
			}
			String type = args[1];

			long amountA = -3929946996160010348L;
			long amountB = -5787493116822832729L;
			long amountC = -2899569721789030253L;
			long amountD = -5475067455326032036L;
			// Low 32 bits hold the amount, defaulting to 1
			amountC = amountD ^ (1L ^ amountD) & -1L >>> 32;
			if (args.length >= 3) {
				try {
					// Any exception from parsing leaves the default of 1. With "5" the low 32 bits
					// become 5.
					long otherAmount = getInteger(args[2]).intValue();
					amountC ^= (otherAmount ^ amountC) & -1L >>> 32;
				} catch (Exception ignored) {
				}
			}

			CrateManager manager = CrateManager.getInstance();
			CrateItem crate = manager.findCrateType(type);
			// An unknown crate type returns true after its message, while the other failure paths
			// return false.
			if (crate == null) {
				sender.sendMessage(decrypt("", keyBytes) + type + decrypt("", keyBytes));
				return true;
			}
			// Copies the amount into the high 32 bits as well
			long amount = amountC ^ ((long) (int) amountC << 32 ^ amountC) & -1L << 32;

			List<String> messageList = manager.getPlugin().getBukkitConfig().getStringList(decrypt("", keyBytes));
			for (UUID uuid : uuids) {
				Player player = Bukkit.getPlayer(uuid);
				// Offline targets skip the in-memory count and the messages but still get the
				// storage write below.
				if (player != null && player.isOnline()) {
					// Give item
					CacheBox box = CacheUser.getCache(player, CacheBox.class);
					box.addCount(crate, (int) (amount >>> 32));

					// Message each player giving crate
					for (String string : messageList) {
						// Each configured line has its amount token filled first, then the crate
						// placeholders, then the player placeholders.
						player.sendMessage(
								StringUtils.replace(player, crate.applyPlaceholders(string.replace(decrypt("", keyBytes), String.valueOf((int) (amount >>> 32)))), false)
						);
					}
				}
				// Queued for every target, online or not. It captures uuid and amount so the write
				// can run off the main thread.
				Bukkit.getScheduler().runTaskAsynchronously(manager.getPlugin().getHost(), () -> {
					manager.getStorage().addAmount(uuid, crate.getId(), (int) (amount >>> 32));
				});
			}
			sender.sendMessage(decrypt("", keyBytes) +
					(int) amount + decrypt("", keyBytes) + crate.getName() + decrypt("", keyBytes) +
					String.join(decrypt("", keyBytes), players) +
					decrypt("", keyBytes));
			return false;
		} else {
			// Usage lines. The last one is shown only to player senders, matching the world
			// option.
			sender.sendMessage("");
			sender.sendMessage(decrypt("", keyBytes) + label.toLowerCase() + decrypt("", keyBytes));
			sender.sendMessage(decrypt("", keyBytes) + label + decrypt("", keyBytes));
			sender.sendMessage(decrypt("", keyBytes) + label + decrypt("", keyBytes));
			if (sender.isPlayer()) {
				sender.sendMessage(decrypt("", keyBytes) + label + decrypt("", keyBytes));
			}
		}
		return false;
	}

	@Override
	public List tabComplete() {
		// Uses the inherited args, not a parameter. Only the second argument gets suggestions,
		// taken from the crate type cache keys.
		if (args.length == 2) {
			return new ArrayList<>(CrateManager.getInstance().getCrateTypeCache().asMap().keySet());
		} else {
			return new ArrayList<>();
		}
	}

	@Override
	public boolean onExecute(Object sender, String label, String[] args) {
		// A sender that is not a BukkitSender fails here with ClassCastException.
		return runCommand((BukkitSender) sender, label, args);
	}

	public static byte[] keyBytes;

	static {
		initKeyBytes();
	}

	/**
	 * Base64-decodes the input as 16 bytes of salt, 16 bytes of IV, then ciphertext. It derives a
	 * 256-bit key in 2 iterations and decrypts with AES/CBC/PKCS5Padding. Any failure escapes
	 * unchanged through rethrow.
	 */
	public static String decrypt(String encodedStr, byte[] secretBytes) {
		try {
			final byte[] secretBytesXor = "PEPPER_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

			final byte[] pepper = secretBytesXor;

			// The password is the given key bytes followed by the pepper.
			final byte[] secret = new byte[secretBytes.length + pepper.length];
			System.arraycopy(secretBytes, 0, secret, 0, secretBytes.length);
			System.arraycopy(pepper, 0, secret, secretBytes.length, pepper.length);

			final byte[] combined = Base64.getDecoder().decode(encodedStr);
			final byte[] salt = Arrays.copyOfRange(combined, 0, 16);
			final byte[] iv = Arrays.copyOfRange(combined, 16, 32);
			final byte[] encryptedBytes = Arrays.copyOfRange(combined, 32, combined.length);
			// The key and pepper bytes are read as UTF-8 text to form the PBEKeySpec password.
			final byte[] key = SecretKeyFactory.getInstance("").generateSecret(
					new PBEKeySpec(new String(secret, StandardCharsets.UTF_8).toCharArray(), salt, 2, 256)
			).getEncoded();
			final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

			byte[] plainTextBytes = cipher.doFinal(encryptedBytes);
			return new String(plainTextBytes, StandardCharsets.UTF_8);
		} catch (final Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Runs from the static block, so keyBytes is set before the constructor's decrypt calls.
	 */
	private static void initKeyBytes() {
		final byte[] raw = "KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
		keyBytes = raw;
	}

	/**
	 * The cast is erased at runtime, so checked throwables pass through unwrapped. The return type
	 * lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
		throw (T) x;
	}

}
