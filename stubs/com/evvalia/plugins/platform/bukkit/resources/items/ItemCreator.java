// Stand-in for the maker's item library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.items;

import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.platform.bukkit.resources.BukkitSerialization;
import com.evvalia.plugins.platform.bukkit.resources.menu.ItemMenu;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Writes name, lore and glow on one item; names and lore get their colour codes. */
public class ItemCreator {

    private final ItemStack item;

    public ItemCreator(ItemStack item) {
        this.item = item;
    }

    public ItemCreator(Material material) {
        this(new ItemStack(material));
    }

    public ItemCreator(XMaterial material) {
        this(material.get());
    }

    /**
     * The item a config string names: either an item saved with {@link #toBase64}, or a material
     * name (as XMaterial knows it) optionally followed by an amount, as in {@code DIAMOND 3}.
     */
    public static ItemCreator buildFrom(String spec) {
        try {
            return new ItemCreator(BukkitSerialization.itemStackArrayFromBase64(spec)[0]);
        } catch (IOException notSaved) {
            String[] words = spec.trim().split("\\s+");
            Material material = XMaterial.matchXMaterial(words[0]).map(XMaterial::get).orElse(null);
            if (material == null) {
                throw new IllegalArgumentException("Material desconhecido: " + words[0]);
            }
            return new ItemCreator(new ItemStack(material, words.length > 1 ? Integer.parseInt(words[1]) : 1));
        }
    }

    public ItemCreator name(String name) {
        return edit(meta -> meta.setDisplayName(StringUtils.applyHex(name)));
    }

    public ItemCreator lore(String... lines) {
        return lore(Arrays.asList(lines));
    }

    public ItemCreator lore(List<String> lines) {
        List<String> lore = new ArrayList<>();
        for (String line : lines) {
            lore.add(StringUtils.applyHex(line));
        }
        return edit(meta -> meta.setLore(lore));
    }

    /** With true, the item shines as an enchanted one does; false leaves it as it is. */
    public ItemCreator glow(boolean glow) {
        return glow ? edit(meta -> meta.addEnchant(Enchantment.LURE, 1, true)) : this;
    }

    public ItemStack getItem() {
        return item;
    }

    public ItemStack build() {
        return item;
    }

    public ItemStack toItemStack() {
        return item;
    }

    public ItemMenu toItemMenu(String id, int slot) {
        return new ItemMenu(id, slot, item);
    }

    public String toBase64() {
        return BukkitSerialization.itemStackArrayToBase64(new ItemStack[]{item});
    }

    private ItemCreator edit(Consumer<ItemMeta> change) {
        ItemMeta meta = item.getItemMeta();
        change.accept(meta);
        item.setItemMeta(meta);
        return this;
    }
}
