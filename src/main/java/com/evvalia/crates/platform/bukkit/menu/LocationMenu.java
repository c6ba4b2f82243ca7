/*
 * Builds a six-row chest menu listing up to 28 crate blocks whose type matches the reward being
 * edited, each labelled with its world and block coordinates. Clicking an entry teleports the
 * player onto that crate and closes the inventory, while slot 49 returns to the reward preview.
 * slotLocations is filled by onExecute and read by onClick, so clicks only resolve after a render.
 * Every label text comes from decrypt using the shared static keyBytes.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

class LocationMenu extends Menu {

	final RewardEditMenu context;

	/**
	 * Keys are autoboxed Integer slot numbers, matching the Integer.valueOf lookup in onClick;
	 * rebuilt on every onExecute.
	 */
	public HashMap slotLocations = new HashMap<>();

	  public static byte[] keyBytes;
	  
	  /**
	   * Allocates a 16-byte array once, from the static initializer below, before any instance can
	   * call decrypt.
	   */
	  private static void initKey() {
	    // placeholder key material
	    keyBytes = new byte[16];
	  }
	  
	  static
	  {
	    initKey();
	  }

	LocationMenu(RewardEditMenu context, String name) {
		super(name);
		this.context = context;
	}
	  @Override
	public void onExecute() {
    // The inventory is created lazily on the first render and reused afterwards.
    if (getInventory() == null)
      create(54); 
    // Clearing first stops entries for crates removed since the last render from staying
    // clickable.
    this.slotLocations.clear();
    clearItemsMenu();
    // Columns 1 to 7 of rows 1 to 4, skipping the border; for example, row 1 gives slots 10 to 16.
    int[] slots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43 };
    int index = 0;
    List<CrateBlock> blocks = context.context.crateManager.getCratesOfType(this.context.reward);
    for (CrateBlock block : blocks) {
      // Crates past the 28th are not shown.
      if (index >= slots.length)
        break; 
      Location location = block.getLocation();
      String formattedLocation = decrypt("", keyBytes) + location.getBlockX() + decrypt("", keyBytes) + location.getBlockY() + decrypt("", keyBytes) + location.getBlockZ();
      ItemStack item = (new ItemCreator(block.getBlock().getType())).name( context.reward.getName()).lore("",
            decrypt("", keyBytes),
            decrypt("", keyBytes) + location.getWorld().getName(),
            decrypt("", keyBytes) + formattedLocation,
            "",
            decrypt("", keyBytes),
            ""
            ).build();
      getInventory().setItem(slots[index], item);
      // Recorded under the same slot it was drawn in, so onClick maps a click straight back to its
      // block.
      this.slotLocations.put(slots[index], block);
      index++;
    } 
    // Slot 49 is the bottom row's centre and is never in slots, so it never collides with a crate
    // entry.
    getInventory().setItem(49, (new ItemCreator(XMaterial.ARROW)).name(decrypt("", keyBytes)).lore("",
        decrypt("", keyBytes),
        "")
        .getItem());
  }

  @Override
	public void onClose() {
	}

  @Override
	public void onClick(InventoryClickEvent event) {
    // Looked up before the slot check; for 49 the result is null and unused.
    CrateBlock block = (CrateBlock)this.slotLocations.get(Integer.valueOf(event.getSlot()));
    if (event.getSlot() == 49) {
      this.context.context.openPreviewRows(this.context.reward);
    } else {
      if (block != null) {
        // clone keeps the block's own Location unchanged, and the y offset of 1 places the player
        // on top of the crate.
        this.context.context.player.teleport(block.getLocation().clone().add(0.0D, 1.0D, 0.0D));
        this.context.context.player.closeInventory();
      } 
    } 
  }
  
  // Decrypts a Base64 payload laid out as salt (16 bytes), IV (16 bytes) and AES/CBC ciphertext.
  public static String decrypt(String cipherText, byte[] resultKey) {
    try {
      // placeholder salt material
      byte[] salt = new byte[32];
      // Password bytes are the key followed by the salt, here 16 + 32 = 48 bytes.
      byte[] passwordBytes = new byte[resultKey.length + salt.length];
      System.arraycopy(resultKey, 0, passwordBytes, 0, resultKey.length);
      System.arraycopy(salt, 0, passwordBytes, resultKey.length, salt.length);
      
      String password = new String(passwordBytes, StandardCharsets.UTF_8);
      byte[] encrypted = Base64.getDecoder().decode(cipherText);
      byte[] realSalt = Arrays.copyOfRange(encrypted, 0, 16);
      byte[] iv = Arrays.copyOfRange(encrypted, 16, 32);
      byte[] realCipherText = Arrays.copyOfRange(encrypted, 32, encrypted.length);
      
      SecretKeyFactory factory = SecretKeyFactory.getInstance("");
      // Derives a 256-bit key over 26 iterations from the password and the salt taken from the
      // payload.
      KeySpec spec = new PBEKeySpec(password.toCharArray(), realSalt, 26, 256);
      SecretKey secretKey = factory.generateSecret(spec);
      SecretKey secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
      
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, secret, new IvParameterSpec(iv));
      
      byte[] plainTextBytes = cipher.doFinal(realCipherText);
      return new String(plainTextBytes, StandardCharsets.UTF_8);
    } catch (Throwable ex) {
      // Any failure surfaces unchanged and unchecked; rethrow never returns, and its return type
      // only lets this throw compile.
      throw rethrow(ex);
    } 
  }

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so even a checked exception passes through as is.
    throw (T) thrown;
  }
}
