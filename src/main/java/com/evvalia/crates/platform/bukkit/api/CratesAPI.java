package com.evvalia.crates.platform.bukkit.api;

import com.evvalia.crates.platform.bukkit.CratesPlugin;
import com.evvalia.products.leafcrates.platform.bukkit.LeafCratesAPI;

public class CratesAPI implements LeafCratesAPI {
    private final CratesPlugin command;

    public CratesAPI(CratesPlugin command) {
        this.command = command;
    }

    public CratesPlugin getCommand() {
        return command;
    }

    @Override
    public String getName() {
        return command.getName();
    }

    @Override
    public String getVersion() {
        return command.getVersion();
    }

    @Override
    public boolean isPremium() {
        return command.getCrates().isPremium();
    }
}
