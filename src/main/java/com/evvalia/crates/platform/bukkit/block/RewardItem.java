/*
 * Keeps a reward id with its item spec text and builds an ItemCreator from that spec once, in the
 * constructor.
 */
package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;

public class RewardItem {
    private String id;
    private final String spec;
    private final ItemCreator itemCreator;

    public RewardItem(String id, String spec) {
        this.id = id;
        this.spec = spec;
        this.itemCreator = ItemCreator.buildFrom(spec);
    }

    public String getId() {
        return id;
    }

    /**
     * Only the id can change; spec and its ItemCreator stay fixed, so a new spec needs a new
     * RewardItem.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getSpec() {
        return spec;
    }

    public ItemCreator getItemCreator() {
        return itemCreator;
    }
}
