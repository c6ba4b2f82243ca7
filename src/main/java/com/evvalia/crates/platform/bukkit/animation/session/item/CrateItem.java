package com.evvalia.crates.platform.bukkit.animation.session.item;

import com.cryptomorin.xseries.XMaterial;

import org.bukkit.inventory.ItemStack;

// The item that rises from the crate, indexed by the crate type's animation
public enum CrateItem {

    CHEST(XMaterial.CHEST),
    ENDER_CHEST(XMaterial.ENDER_CHEST),
    TRAPPED_CHEST(XMaterial.TRAPPED_CHEST);

    private final XMaterial material;

    CrateItem(XMaterial material) {
        this.material = material;
    }

    public static CrateItem[] getItems() {
        return values();
    }

    public ItemStack getItemStack() {
        return material.parseItem();
    }
}
