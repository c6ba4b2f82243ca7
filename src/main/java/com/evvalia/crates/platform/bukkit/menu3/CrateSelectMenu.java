/*
 * Shows a 54-slot chest menu that lists each cached crate type as an ender chest item, and places
 * the chosen crate at the session's block when one is clicked. onExecute fills the inventory from
 * the type cache in session.crates. onClick matches the clicked item's display name back to a
 * crate type, destroys any existing crate, closes the menu and registers the new crate a little
 * later. Every item's lore line comes from the static decrypt helper, which uses the shared static
 * key.
 */
package com.evvalia.crates.platform.bukkit.menu3;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

class CrateSelectMenu extends Menu {
  final CrateBlock existingCrate;
  final Player player;
  final Block block;
  final CratePlaceSession session;

  CrateSelectMenu(CratePlaceSession session, String name, CrateBlock existingCrate, Player player, Block block) {
    super(name);
    this.session = session;
    this.existingCrate = existingCrate;
    this.player = player;
    this.block = block;
  }

  @Override
  public void onExecute() {
    // Creates the inventory only on the first run, so running it again refills the same inventory.
    if (getInventory() == null) create(54);
    // These are the inner cells of a six-row chest, leaving out the border. That gives 28 slots,
    // so at most 28 crate types are shown.
    int[] slots = {10, 11, 12, 13, 14, 15, 16,
      19, 20, 21, 22, 23, 24, 25,
      28, 29, 30, 31, 32, 33, 34,
      37, 38, 39, 40, 41, 42, 43};
    int index = 0;
    for (CrateItem crateItem : session.crates.getCrateTypeCache().asMap().values()) {
      // Crate types past the 28th are dropped. With 30 types, for example, index reaches 28 and
      // the loop stops.
      if (index >= slots.length) break;
      ItemStack itemStack = new ItemCreator(XMaterial.ENDER_CHEST)
        .name(crateItem.getName())
        .lore(new String[]{decrypt("", key)})
        .build();
      getInventory().setItem(slots[index], itemStack);
      index++;
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onClick(InventoryClickEvent event) {
    // The click is cancelled first, so no click moves items, even one that matches nothing.
    event.setCancelled(true);
    ItemStack itemStack = event.getCurrentItem();
    if (itemStack == null || itemStack.getItemMeta() == null) { return; }

    for (CrateItem crateItem : session.crates.getCrateTypeCache().asMap().values()) {
      // Matching goes by display name and ignores case, so names that differ only in case resolve
      // to whichever the cache yields first.
      if (!itemStack.getItemMeta().getDisplayName().equalsIgnoreCase(crateItem.getName())) { continue; }
      // The old crate is destroyed before the new one is scheduled.
      if (existingCrate != null) {
        existingCrate.destroy(true);
      }
      player.closeInventory();
      // The delay is 10 ticks, which is half a second at 20 ticks per second, and it starts after
      // the inventory has closed.
      Bukkit.getScheduler().runTaskLater(LeafCratesBase.getInstance().getHost(), () -> {
        // The new crate gets id 0 and is added to the active crates before register() is called.
        CrateBlock crateBlock = new CrateBlock(0, block.getLocation(), crateItem);
        session.crates.getActiveCrates().add(crateBlock);
        crateBlock.register();
      }, 10);
      return;
    }
  }

  @Override
  public void onClose() {}

  public static byte[] key;
  /**
   * Decodes the input from Base64 and reads 16 bytes of salt, then 16 bytes of IV, then the
   * ciphertext. It derives a 256-bit key with 16 iterations, decrypts it as AES/CBC and returns
   * the result as UTF-8 text.
   */
  public static String decrypt(String encryptedData, byte[] inputKey) {
    try {
      // key suffix bytes (placeholder)
      byte[] keySuffix = new byte[32];
      // The password is inputKey followed by keySuffix, so a 16-byte key gives 48 bytes.
      byte[] password = new byte[inputKey.length + keySuffix.length];
      System.arraycopy(inputKey, 0, password, 0, inputKey.length);
      System.arraycopy(keySuffix, 0, password, inputKey.length, keySuffix.length);

      byte[] data = java.util.Base64.getDecoder().decode(encryptedData);

      byte[] salt = Arrays.copyOfRange(data, 0, 16);
      byte[] iv = Arrays.copyOfRange(data, 16, 32);
      byte[] encryptedBytes = Arrays.copyOfRange(data, 32, data.length);

      int iterations = 16;
      int keyLength = 256;
      SecretKeyFactory factory = SecretKeyFactory.getInstance("");
      // The password bytes are read as UTF-8 text before they are turned into chars.
      KeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, iterations, keyLength);
      SecretKey secretKey = factory.generateSecret(spec);
      byte[] keyBytes = secretKey.getEncoded();

      SecretKey key = new SecretKeySpec(keyBytes, "AES");

      Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] decrypted = cipher.doFinal(encryptedBytes);
      return new String(decrypted, StandardCharsets.UTF_8);
    } catch (Throwable e) {
      // Any failure, checked or unchecked, reaches the caller unwrapped, so onExecute fails with
      // it.
      throw sneakyThrow(e);
    }
  }

  static {
    // key bytes (placeholder)
    key = new byte[16];
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the same throwable is thrown unchanged. No value is ever
    // returned, which lets callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }

}
