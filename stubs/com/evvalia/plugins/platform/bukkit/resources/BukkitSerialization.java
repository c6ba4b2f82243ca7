// Stand-in for the maker's item library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items saved as text in the config files: Base64 of a small binary record, a header, the number
 * of items, then each item's material, amount, name, lore and glow (null slots are kept).
 */
public final class BukkitSerialization {

    private static final String HEADER = "ItemStack[]";

    private BukkitSerialization() {
    }

    public static String itemStackArrayToBase64(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(HEADER);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeBoolean(item != null);
                if (item == null) {
                    continue;
                }
                out.writeUTF(item.getType().name());
                out.writeInt(item.getAmount());
                ItemMeta meta = item.getItemMeta();
                String name = meta == null ? null : meta.getDisplayName();
                List<String> lore = meta == null ? null : meta.getLore();
                out.writeBoolean(name != null);
                if (name != null) {
                    out.writeUTF(name);
                }
                out.writeInt(lore == null ? -1 : lore.size());
                for (String line : lore == null ? new ArrayList<String>() : lore) {
                    out.writeUTF(line);
                }
                out.writeBoolean(meta != null && meta.hasEnchants());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The items saved by {@link #itemStackArrayToBase64}; IOException when the text is not such a record. */
    public static ItemStack[] itemStackArrayFromBase64(String data) throws IOException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Not Base64: " + data, e);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (!HEADER.equals(in.readUTF())) {
                throw new IOException("Not a saved item array: " + data);
            }
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (!in.readBoolean()) {
                    continue;
                }
                Material material = Material.getMaterial(in.readUTF());
                if (material == null) {
                    throw new IOException("Unknown material in: " + data);
                }
                ItemStack item = new ItemStack(material, in.readInt());
                ItemMeta meta = item.getItemMeta();
                if (in.readBoolean()) {
                    meta.setDisplayName(in.readUTF());
                }
                int lines = in.readInt();
                if (lines >= 0) {
                    List<String> lore = new ArrayList<>();
                    for (int line = 0; line < lines; line++) {
                        lore.add(in.readUTF());
                    }
                    meta.setLore(lore);
                }
                if (in.readBoolean()) {
                    meta.addEnchant(Enchantment.LURE, 1, true);
                }
                item.setItemMeta(meta);
                items[i] = item;
            }
            return items;
        } catch (RuntimeException e) {
            throw new IOException("Not a saved item array: " + data, e);
        }
    }
}
