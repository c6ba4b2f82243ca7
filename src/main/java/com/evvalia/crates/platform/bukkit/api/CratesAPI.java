package com.evvalia.crates.platform.bukkit.api;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.products.leafcrates.platform.bukkit.LeafCratesAPI;

public class CratesAPI implements LeafCratesAPI {
    private final LeafCratesBase plugin;

    public CratesAPI(LeafCratesBase plugin) {
        this.plugin = plugin;
    }

    public LeafCratesBase getCommand() {
        return plugin;
    }

    @Override
    public String getName() {
        return plugin.getName();
    }

    @Override
    public String getVersion() {
        return plugin.getVersion();
    }

    @Override
    public boolean isPremium() {
        return plugin.getCrates().isPremium();
    }
}
