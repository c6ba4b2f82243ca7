/*
 * Exposes the plugin's name, version and premium flag through the LeafCratesAPI interface by
 * passing each call on to the wrapped LeafCratesBase.
 */
package com.evvalia.crates.platform.bukkit.api;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.products.leafcrates.platform.bukkit.LeafCratesAPI;

public class CratesAPI implements LeafCratesAPI {
    private final LeafCratesBase command;

    public CratesAPI(LeafCratesBase command) {
        this.command = command;
    }

    public LeafCratesBase getCommand() {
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
        // Premium status is read from the base's crates object, not from the base itself.
        return command.getCrates().isPremium();
    }
}
