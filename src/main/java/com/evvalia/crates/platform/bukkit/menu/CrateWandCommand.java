/*
 * Runs a command that opens the crate list menu and hands out or takes back a blaze-rod wand item,
 * tracking holders in a shared static list. Every shown text and reflective method name comes from
 * decrypt, which relies on decryptKey being filled by the static block before the static wand item
 * is built. After a menu click saves a crate item, loadCrates calls a fixed series of no-argument
 * methods by reflection on each placed block of that type.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.plugins.platform.bukkit.command.BukkitCommand;
import com.evvalia.plugins.platform.bukkit.command.BukkitSender;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.messages.ActionBar;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CrateWandCommand extends BukkitCommand {

    // The key must be set up before the wand item decrypts its texts
    static {
        initStringKey();
    }

    /**
     * Static, so every instance of the command shares one list of wand holders; contains and
     * remove match players by Player.equals.
     */
    public static final List<Player> wandPlayers = new ArrayList<>();
    public static ItemStack wandItem = new ItemCreator(XMaterial.BLAZE_ROD)
            .name(decrypt("", CrateWandCommand.decryptKey))
            .lore(decrypt("", CrateWandCommand.decryptKey)).getItem();

    CrateManager crateManager;

    public CrateWandCommand() {
        super(decrypt("", decryptKey));
        setDescription(decrypt("", decryptKey));

        console = false;
    }

    final void handleMenuClick(CrateItem crateItem) {
        crateItem.save();
        loadCrates(crateItem);
    }

    private void loadCrates(CrateItem type) {
        if (crateManager == null)
            crateManager = CrateManager.getInstance();
        try {
            // Each block gets the same six reflective calls in this order; invokeByName swallows
            // its own failures, so this catch only sees errors from getCratesOfType or the loop,
            // and then stops quietly.
            for (CrateBlock crateBlock : crateManager.getCratesOfType(type)) {
                invokeByName(crateBlock, decrypt("", decryptKey));
                invokeByName(crateBlock, decrypt("", decryptKey));
                invokeByName(crateBlock, decrypt("", decryptKey));
                invokeByName(crateBlock, decrypt("", decryptKey));
                invokeByName(crateBlock, decrypt("", decryptKey));
                invokeByName(crateBlock, decrypt("", decryptKey));
            }
        } catch (Exception exc) {
        }
    }

    private static void invokeByName(Object obj, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included, with no parameters; a
            // missing name throws NoSuchMethodException, caught below, so that call is skipped.
            Method method = obj.getClass().getMethod(methodName);
            method.setAccessible(true);
            method.invoke(obj);
        } catch (Exception ex) {
            // Method not found or invocation failed; ignore
        }
    }

    public boolean runCommand(BukkitSender sender, String label, String[] args) {
        crateManager = CrateManager.getInstance();

        // Running the command while listed turns wand mode off: the player leaves the list, loses
        // the wand stacks and gets a blank action bar; the menu opens in both branches.
        if (wandPlayers.contains(player)) {
            wandPlayers.remove(player);
            player.sendMessage(decrypt("", decryptKey));
            player.getInventory().remove(wandItem);
            ActionBar.sendActionBar(player, "");
            openMenu();
        } else openMenu();


        return true;
    }

    final void giveWand(Player player) {
        // The check keeps a player listed at most once, so the single remove in runCommand fully
        // clears them.
        if (!wandPlayers.contains(player))
            wandPlayers.add(player);

        player.sendMessage("");
        player.sendMessage(decrypt("", decryptKey));
        player.sendMessage(decrypt("", decryptKey));
        player.sendMessage("");
        player.sendMessage(decrypt("", decryptKey));
        player.sendMessage(decrypt("", decryptKey));
        player.sendMessage(decrypt("", decryptKey));
        player.sendMessage(decrypt("", decryptKey) + label + decrypt("", decryptKey));
        player.sendMessage("");

        player.getInventory().addItem(wandItem);
    }

    public void openMenu() {
        new CrateListMenu(this, decrypt("", decryptKey)).open(player);
    }

    public void openPreview(CrateItem crateItem) {
        // The title is the crate name with color codes stripped, followed by a decrypted suffix.
        new RewardPagesMenu(this, ChatColor.stripColor(crateItem.getName()) + decrypt("", decryptKey), crateItem).open(player);
    }

    public void openPreviewRows(CrateItem crateItem) {
        new RewardEditMenu(this, ChatColor.stripColor(crateItem.getName()) + decrypt("", decryptKey), 4, crateItem).open(player);
    }

    @Override
    public List tabComplete() {
        return new ArrayList();
    }

    @Override
    public boolean onExecute(Object sender, String commandLabel, String[] args) {
        return runCommand((BukkitSender) sender, commandLabel, args);
    }

    // Base64 data holds salt (16 bytes), IV (16 bytes) and the AES ciphertext
    public static String decrypt(String data, byte[] sKey) {
        try {
            // These 32 bytes are appended after sKey to form the password.
            byte[] s = new byte[32]; // placeholder key material


            byte[] pwd = new byte[sKey.length + s.length];
            System.arraycopy(sKey, 0, pwd, 0, sKey.length);
            System.arraycopy(s, 0, pwd, sKey.length, s.length);

            byte[] decoded = Base64.getDecoder().decode(data);

            byte[] salt = Arrays.copyOfRange(decoded, 0, 16);
            byte[] iv = Arrays.copyOfRange(decoded, 16, 32);
            byte[] encrypted = Arrays.copyOfRange(decoded, 32, decoded.length);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            // The joined bytes are read as UTF-8 text for the password characters, then stretched
            // with the stored salt over 10 iterations into a 256-bit key.
            KeySpec spec = new PBEKeySpec(new String(pwd, StandardCharsets.UTF_8).toCharArray(), salt, 10, 256);
            SecretKey tmp = factory.generateSecret(spec);

            SecretKeySpec key = new SecretKeySpec(tmp.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            // CBC needs the same IV used when encrypting, which is why it travels in the data; a
            // wrong key or corrupt data makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, key, ivspec);

            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // rethrow always throws, so this throw only tells the compiler the path ends; the
            // original exception, checked ones included, reaches the caller unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Has no initializer, so the value set by the static block at the top of the class is not
     * overwritten when field initializers run.
     */
    public static byte[] decryptKey;

    private static void initStringKey() {
        decryptKey = new byte[16]; // placeholder key material
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any throwable passes through
        // without a throws clause for checked types.
        throw (T) thrown;
    }
}
