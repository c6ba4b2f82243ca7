/*
 * Shows a prize's command list in a 54-slot chest menu and lets the player edit it from there.
 * Each command becomes a paper item in one of the fixed inner slots; slot 49 returns to the reward
 * menu and slot 53 opens a chat prompt that appends a command. Clicking a listed command prompts
 * for a replacement, and shift-clicking removes it; each change is written back through the
 * prize's setCommands followed by save. The chat callbacks reopen the reward menu through the
 * Bukkit scheduler, and all display text comes from decrypt with the shared static key.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.platform.commons.resources.player.InteractiveSession;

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

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;

class CommandListMenu extends Menu {

    private final PrizeEditMenu context;
    /**
     * The 28 slots are columns 1 to 7 of rows 1 to 4 in the 9-wide grid, so command i is drawn at
     * slots.get(i); commands past the 28th are neither shown nor clickable.
     */
    private final List<Integer> slots = Arrays.asList(10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43);

    CommandListMenu(PrizeEditMenu context, String title) {
        super(title);
        this.context = context;
    }

    @Override
    public void onExecute() {
        // The inventory is created on the first call only; later calls reuse it and just redraw
        // its contents.
        if (this.getInventory() == null) this.create(54);
        this.clearItemsMenu();
        this.getInventory().clear();

        // Item i shows command i numbered i + 1, so the third command lands in slot 12 labelled
        // with 3.
        List<String> commands = context.prize.getCommands(null);
        for (int i = 0; i < commands.size() && i < slots.size(); i++) {
            String cmd = commands.get(i);
            ItemCreator creator = new ItemCreator(XMaterial.PAPER)
                    .name(decrypt("", key) + (i + 1))
                    .lore("",
                          decrypt("", key) + cmd,
                          "",
                          decrypt("", key),
                          decrypt("", key),
                          "");
            getInventory().setItem(this.slots.get(i), creator.getItem());
        }

        getInventory().setItem(53, new ItemCreator(XMaterial.WRITABLE_BOOK)
                .name(decrypt("", key))
                .lore("", decrypt("", key), "")
                .getItem());

        getInventory().setItem(49, new ItemCreator(XMaterial.ARROW)
                .name(decrypt("", key))
                .lore("", decrypt("", key), "")
                .getItem());
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Cancelling keeps the player from taking or moving the display items.
        event.setCancelled(true);

        int clickedSlot = event.getSlot();

        if(clickedSlot == 49){
            this.context.session.openRewardMenu(context.crate, context.prize);
            return ;
        }

        if(clickedSlot == 53){
            // The inventory is closed before prompting so the player can type the reply in chat.
            this.context.session.plugin.player.closeInventory();

            InteractiveSession.prompt(
                    context.session.plugin.player,
                    Arrays.asList(
                            "",
                            decrypt("", key),
                            decrypt("", key),
                            ""
                    ),
                    (message) -> {
                        // Either of two keywords leaves the list unchanged and goes back to the
                        // reward menu.
                        if (message.equalsIgnoreCase(decrypt("", key)) || message.equalsIgnoreCase(decrypt("", key))){
                            // runTask defers reopening the menu to the main server thread, where
                            // Bukkit inventory calls belong.
                            Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.session.openRewardMenu(context.crate, context.prize));
                            return;
                        }

                        // The list is read again when the reply arrives and appended to in a
                        // mutable copy, then stored and saved.
                        List<String> commands = new ArrayList<>(context.prize.getCommands(null));
                        commands.add(message);
                        context.prize.setCommands(commands);
                        context.prize.save();

                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.session.openRewardMenu(context.crate, context.prize));
                    },
                    () -> {
                        // This second callback only reopens the reward menu and saves nothing.
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.session.openRewardMenu(context.crate, context.prize));
                    }
            );

            return ;
        }

        // Maps the clicked slot back to a list index; any slot outside the 28, such as a border or
        // the bottom row, gives -1 and is ignored.
        int commandIndex = slots.indexOf(clickedSlot);

        if (commandIndex < 0) return;

        List<String> commands = new ArrayList<>(context.prize.getCommands(null));
        // Skips slots past the last command: with 3 commands, slot 13 gives index 3 and nothing
        // happens.
        if (commandIndex >= commands.size()) return;

        if (event.isShiftClick()) {
            // Shift-click deletes at once without a prompt, saves, tells the player which command
            // was removed, and redraws this menu in place through onExecute.
            String removed = commands.remove(commandIndex);
            context.prize.setCommands(commands);
            context.prize.save();

            context.session.plugin.player.sendMessage(decrypt("", key) + removed);
            onExecute();
            return ;
        }

        this.context.session.plugin.player.closeInventory();

        InteractiveSession.prompt(
                context.session.plugin.player,
                Arrays.asList(
                        "",
                        decrypt("", key) + (commandIndex + 1) + decrypt("", key),
                        ""
                ),
                (message) -> {
                    if (message.equalsIgnoreCase(decrypt("", key)) || message.equalsIgnoreCase(decrypt("", key))){
                        Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.session.openRewardMenu(context.crate, context.prize));
                        return;
                    }

                    List<String> updated = new ArrayList<>(context.prize.getCommands(null));
                    // Only the clicked entry is replaced, so the other commands keep their order.
                    updated.set(commandIndex, message);
                    context.prize.setCommands(updated);
                    context.prize.save();

                    Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.session.openRewardMenu(context.crate, context.prize));
                },
                () -> {
                    Bukkit.getScheduler().runTask(LeafCratesBase.getInstance().getHost(), () -> context.session.openRewardMenu(context.crate, context.prize));
                }
        );
    }

    @Override
    public void onClose() {

    }


    /**
     * Shared by every decrypt call in this class; the static initializer fills it through initKey
     * before any menu can be drawn.
     */
    public static byte[] key;

    static {
        initKey();
    }

    // Input layout: 16-byte salt, 16-byte IV, then the AES-CBC ciphertext, all Base64-encoded.
    public static String decrypt(String encryptedBase64, byte[] key1) {
        try {
            final byte[] key2 = new byte[32];
            // The password is key1 followed by the 32 bytes of key2, read as UTF-8 text; with the
            // 16-byte key that is 48 bytes.
            byte[] combinedKey = new byte[key1.length + key2.length];
            System.arraycopy(key1, 0, combinedKey, 0, key1.length);
            System.arraycopy(key2, 0, combinedKey, key1.length, key2.length);
            byte[] decoded = Base64.getDecoder().decode(encryptedBase64);
            byte[] salt = Arrays.copyOfRange(decoded, 0, 16);
            byte[] iv = Arrays.copyOfRange(decoded, 16, 32);
            byte[] encryptedBytes = Arrays.copyOfRange(decoded, 32, decoded.length);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            // A 256-bit derived key gives 32 bytes, so the cipher below runs AES-256 in CBC mode
            // with the IV taken from the input.
            KeySpec spec = new PBEKeySpec(new String(combinedKey, StandardCharsets.UTF_8).toCharArray(), salt, 18, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            // Any failure, such as bad Base64 or bad padding, propagates unchanged; writing throw
            // here lets the compiler treat the method as ending.
            throw rethrow(thrown);
        }
    }

    private static void initKey() {
        // Sized to 16 bytes, which decrypt extends to 48 before deriving the key.
        key = new byte[16];
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
