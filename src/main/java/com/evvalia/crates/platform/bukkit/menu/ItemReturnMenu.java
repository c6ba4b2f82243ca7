/*
 * Shows a prize's reward items in a 54-slot chest menu for editing and writes the edited set back
 * to the prize when the menu closes. On each open it clears the inventory, places a copy of each
 * reward's item in the first free slots, and puts a book control in slot 53. Clicking the book
 * returns to the reward menu. On close it compares the stacks left in slots 0 to 52 with the
 * rewards captured at construction, removes rewards that lost their item, adds unmatched stacks as
 * new rewards, saves, and schedules the reward menu to reopen. Label text comes from decrypt,
 * which derives an AES key from the static key bytes.
 */
package com.evvalia.crates.platform.bukkit.menu;

import com.evvalia.plugins.platform.bukkit.loader.BukkitLoaderInterface;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.menu.Menu;
import com.cryptomorin.xseries.XMaterial;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.block.RewardItem;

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
import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitScheduler;

class ItemReturnMenu extends Menu {

	/**
	 * Snapshot taken at construction; onClose compares against this list, so rewards added to the
	 * prize later are not considered.
	 */
	private final List<RewardItem> items;
	/**
	 * The click that opened this menu; its result is reset to default when the book is clicked.
	 */
	final InventoryClickEvent clickEvent;
	final PrizeEditMenu context;

	ItemReturnMenu(PrizeEditMenu context, String name, InventoryClickEvent clickEvent) {
		super(name);
		this.context = context;
		this.clickEvent = clickEvent;
		items = new ArrayList<>(context.prize.getItems());
	}

	@Override
	public void onExecute() {
		if(getInventory() == null)
			create(54);

        cancelClick = false;
		cancelInteract = false;
		cancelAwayClick = false;

		// Both the menu's tracked items and the raw contents are cleared so that running again
		// does not add the stacks a second time.
		clearItemsMenu();
		getInventory().clear();

        int slot = 0;
		for(RewardItem item : items) {
			ItemStack stack;
			try {
				// Cloned so that moving or changing the stack in the menu leaves the reward's own
				// item untouched.
				stack = item.getItemCreator().getItem().clone();
			} catch (Exception e) {
				// Fallback item named with the 1-based position of the broken reward
				stack = new ItemCreator(XMaterial.CHEST)
						.name(new StringBuilder().append(decrypt("", keyBytes)).append(slot + 1).toString()).getItem();
			}
			getInventory().addItem(stack);
			slot++;
		}
		// Slot 53 is the back control; onClose scans only slots 0 to 52, so the book is never
		// saved as a reward.
		getInventory().setItem(53, new ItemCreator(XMaterial.WRITABLE_BOOK)
		.name(decrypt("", keyBytes))
                .lore("", decrypt("", keyBytes), decrypt("", keyBytes), "", decrypt("", keyBytes), decrypt("", keyBytes))
                .getItem());
	}

	@Override
	public void onClick(InventoryClickEvent event) {
		// Only the book slot is intercepted; clicks on other slots are not cancelled here, so
		// items can be moved in and out.
		if(event.getSlot() == 53) {
			event.setCancelled(true);
            clickEvent.setResult(Event.Result.DEFAULT);
			context.session.openRewardMenu(context.crate, context.prize);
		}
	}

	@Override
	public void onClose() {
		List<ItemStack> itemStacks = new ArrayList<>();
		for(int slot = 0; slot <= 52; slot++) {
			ItemStack item = getInventory().getItem(slot);
			if(item != null && item.getType() != Material.AIR)
				itemStacks.add(item.clone());
		}
		// Rewards whose item is no longer in the inventory are removed, but not those whose item can't be built; leftover stacks become new rewards
		List<RewardItem> remove = new ArrayList<>();
		List<ItemStack> addAsItems = new ArrayList<>(itemStacks);
		// Each reward uses up at most one similar stack (isSimilar ignores amount), so two rewards
		// with the same item need two such stacks; if only one is left, the second reward is
		// removed.
		for(RewardItem item : items) {
			int kept = 0;
			try {
				ItemStack current = item.getItemCreator().getItem();
				int s = 0;
				while(s < addAsItems.size()) {
                    if (addAsItems.get(s).isSimilar(current)) {
						kept = 1;
						addAsItems.remove(s);
						break;
					}
                    s++;
				}
			} catch (Exception ignore) {
				// A reward whose item cannot be built counts as kept, because it cannot be checked
				// against the inventory.
				kept = 1;
			}
			if(kept == 0)
				remove.add(item);
		}
		// A failed removal is ignored, so the remaining rewards are still processed.
		for(RewardItem item : remove)
			try {
				context.prize.removeItem(item);
			} catch (Exception ignore) { }
		for(ItemStack item : addAsItems) {
			if(item.getItemMeta() == null) {
				try {
					context.prize.addItem(item.clone());
				} catch (Exception ignore) { }
                continue;
            }
            // Stacks named like the decoded label, ignoring case, are skipped so that marker items
            // do not become rewards.
            if(item.getItemMeta().getDisplayName() == null || !item.getItemMeta().getDisplayName().equalsIgnoreCase(decrypt("", keyBytes))) {
                try {
                    context.prize.addItem(item.clone());
                } catch (Exception ignore) { }
            }
		}
        // Saved before the reward menu is reopened.
        context.prize.save();
        BukkitScheduler scheduler = Bukkit.getScheduler();
        BukkitLoaderInterface host = LeafCratesBase.getInstance().getHost();
        CrateItem crate = context.crate;
        BukkitPrize prize = context.prize;
        // The reopen runs as a scheduled task rather than inside the close callback.
        scheduler.runTask(host, () -> context.session.openRewardMenu(crate, prize));
	}

    /**
     * Set once by the static initializer; decrypt prefixes it to the fixed suffix.
     */
    public static byte[] keyBytes;

    private static void initKey() {
        // Placeholder key material
        keyBytes = "KEY_PLACEHOLDER_".getBytes(StandardCharsets.UTF_8);
    }

    static {
        initKey();
    }

    /**
     * Decodes a Base64 payload made of a 16-byte salt, a 16-byte IV and the AES/CBC cipher text,
     * using a key derived from the given key bytes followed by a fixed suffix.
     */
    public static String decrypt(String encryptedText, byte[] keyBytes) {
        try {
            // Placeholder key material
            byte[] extraKey = "EXTRA_KEY_PLACEHOLDER_0123456789".getBytes(StandardCharsets.UTF_8);

            // Key bytes followed by the suffix; with a 16-byte key and a 32-byte suffix, the
            // password is 48 bytes.
            byte[] fullKey = new byte[keyBytes.length + extraKey.length];
            System.arraycopy(keyBytes, 0, fullKey, 0, keyBytes.length);
            System.arraycopy(extraKey, 0, fullKey, keyBytes.length, extraKey.length);

            byte[] allData = Base64.getDecoder().decode(encryptedText);
            // Payload layout: bytes 0 to 15 are the salt, 16 to 31 the IV, and the rest is cipher
            // text.
            byte[] salt = Arrays.copyOfRange(allData, 0, 16);
            byte[] iv = Arrays.copyOfRange(allData, 16, 32);
            byte[] cipherText = Arrays.copyOfRange(allData, 32, allData.length);

            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("");
            // Key derivation uses 17 iterations and a 256-bit output, giving a 32-byte AES key.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(new String(fullKey, StandardCharsets.UTF_8).toCharArray(), salt, 17, 256);
            byte[] keyBytesDerived = secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytesDerived, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

            byte[] decryptedBytes = cipher.doFinal(cipherText);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            // The original exception, checked or not, reaches the caller without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged; the return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
