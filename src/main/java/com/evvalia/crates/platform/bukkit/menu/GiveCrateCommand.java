package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.core.platform.bukkit.EvvaLiaHolder;
import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.platform.bukkit.command.BukkitCommand;
import com.evvalia.plugins.platform.bukkit.command.BukkitSender;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;

import java.nio.charset.StandardCharsets;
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

/**
 * This class handles the command to give crates to players.
 */
public class GiveCrateCommand extends BukkitCommand {
    public GiveCrateCommand() {
        super(decrypt("", cipherKey));
        this.setDescription(decrypt("", cipherKey));
        this.console = true;
    }

    /**
     * Handle the command.
     *
     * @param sender    the sender of the command
     * @param label     the label of the command
     * @param arguments the arguments of the command
     * @return the command result
     */
    public boolean handleCommand(BukkitSender sender, String label, String[] arguments) {
        // Getting the messages config
        PluginConfig messages = EvvaLiaHolder.getInstance().getMessages();
        if (!DefaultSettings.giveCrateItems.get()) {
            sender.sendMessage(decrypt("", cipherKey));
            return false;
        }

        if (arguments.length >= 2) {
            // Lists to store the players
            List<Player> targets = new ArrayList<>();
            List<String> targetNames = new ArrayList<>();

            if (arguments[0].equalsIgnoreCase(decrypt("", cipherKey)) || arguments[0].equalsIgnoreCase(decrypt("", cipherKey))) {

                // Add all players to the lists
                for (Player player : Bukkit.getOnlinePlayers()) {
                    targets.add(player);
                    targetNames.add(player.getName());
                }
            } else if (arguments[0].equalsIgnoreCase(decrypt("", cipherKey)) || arguments[0].equalsIgnoreCase(decrypt("", cipherKey))) {
                if (!sender.isPlayer()) {
                    sender.sendMessage(decrypt("", cipherKey));
                    return false;
                }

                // Add all players of the sender's world to the lists
                for (Player player : this.player.getWorld().getPlayers()) {
                    targets.add(player);
                    targetNames.add(player.getName());
                }
            } else {
                Player player = Bukkit.getPlayer(arguments[0]);
                if (player == null || !player.isOnline()) {
                    sender.sendMessage(messages.getString(decrypt("", cipherKey)).replace(decrypt("", cipherKey), arguments[0]));
                    return false;
                }

                targets.add(player);
                targetNames.add(player.getName());
            }
            if (targets.isEmpty()) {
                sender.sendMessage(decrypt("", cipherKey));
                return false;
            }

            // Get the crate type
            String type = arguments[1];
            // Amount defaults to 1 when missing or invalid
            int amount = 1;
            if (arguments.length >= 3) {
                try {
                    amount = getInteger(arguments[2]);
                } catch (Exception ignored) {
                }
            }

            CrateManager cm = CrateManager.getInstance();

            // Get the crate type
            CrateItem crateType = cm.findCrateType(type);
            if (crateType == null) {
                sender.sendMessage(decrypt("", cipherKey) + type + decrypt("", cipherKey));
                return true;
            }
            List<String> broadcast = cm.getPlugin().getBukkitConfig().getStringList(decrypt("", cipherKey));

            // Give the crate to all players in the list
            for (Player player : targets) {
                CacheUser cache = CacheUser.getCache(player);
                for (int given = 0; given < amount; given++) {
                    cache.giveItem(crateType.getItem());
                }

                // Send the broadcast messages
                for (String msg : broadcast) {
                    msg = msg.replace(decrypt("", cipherKey), String.valueOf(amount));
                    player.sendMessage(StringUtils.replace(player, crateType.applyPlaceholders(msg), false));
                }
            }
            sender.sendMessage(decrypt("", cipherKey) + amount + decrypt("", cipherKey) + crateType.getName() + decrypt("", cipherKey) + String.join(decrypt("", cipherKey), targetNames) + decrypt("", cipherKey));
        } else {
            sender.sendMessage("");
            sender.sendMessage(decrypt("", cipherKey) + label.toLowerCase() + decrypt("", cipherKey));
            sender.sendMessage(decrypt("", cipherKey) + label + decrypt("", cipherKey));
            sender.sendMessage(decrypt("", cipherKey) + label + decrypt("", cipherKey));
            if (sender.isPlayer()) {
                sender.sendMessage(decrypt("", cipherKey) + label + decrypt("", cipherKey));
            }
        }

        return false;
    }

    /**
     * Get the tab completion list for the command.
     *
     * @return the tab completion list
     */
    public List tabComplete() {
        if (this.args.length == 2) {
            CrateManager cm = CrateManager.getInstance();
            return new ArrayList<>(cm.getCrateTypeCache().asMap().keySet());
        }
        return new ArrayList<String>();
    }

    /**
     * Passes the command on to {@link #handleCommand}.
     *
     * @param sender    the sender of the command
     * @param label     the label of the command
     * @param arguments the arguments of the command
     * @return the command result
     */
    @Override
    public boolean onExecute(Object sender, String label, String[] arguments) {
        return handleCommand((BukkitSender) sender, label, arguments);
    }

    // Key bytes for string decryption
    public static byte[] cipherKey;

    static {
        initCipherKey();
    }

    public static String decrypt(String encryptedText, byte[] cipherKey) {
        try {
            // Fixed key bytes appended to the given key
            byte[] deviceSpecific = new byte[32];

            byte[] combined = new byte[cipherKey.length + deviceSpecific.length];
            System.arraycopy(cipherKey, 0, combined, 0, cipherKey.length);
            System.arraycopy(deviceSpecific, 0, combined, cipherKey.length, deviceSpecific.length);

            // Decode Base64
            byte[] encrypted = Base64.getDecoder().decode(encryptedText);

            // Extract components
            byte[] salt = Arrays.copyOfRange(encrypted, 0, 16);
            byte[] iv = Arrays.copyOfRange(encrypted, 16, 32);
            byte[] ciphertext = Arrays.copyOfRange(encrypted, 32, encrypted.length);

            // Derive key
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            PBEKeySpec spec = new PBEKeySpec(
                    new String(combined, StandardCharsets.UTF_8).toCharArray(),
                    salt,
                    23,  // Iterations - must match encryption
                    256
            );
            byte[] derived = factory.generateSecret(spec).getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(derived, "AES");

            // Decrypt
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(ciphertext);

            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void initCipherKey() {
        cipherKey = new byte[16];
    }

    // Rethrows the original throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
