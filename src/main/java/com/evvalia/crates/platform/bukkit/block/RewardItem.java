package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;

public class RewardItem {
    private String id;
    private final String spec;
    private final ItemCreator itemCreator;

    public RewardItem(String i, String s) {
        this.id = i;
        this.spec = s;
        this.itemCreator = ItemCreator.buildFrom(s);
    }

    public String getId() {
        return id;
    }

    public void setId(String i) {
        this.id = i;
    }

    public String getSpec() {
        return spec;
    }

    public ItemCreator getItemCreator() {
        return itemCreator;
    }
}
