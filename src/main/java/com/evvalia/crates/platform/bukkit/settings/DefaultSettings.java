package com.evvalia.crates.platform.bukkit.settings;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;

/**
 * The settings of config.yml. load runs on every setup, and the free build then forces some of
 * them (see CrateManagerImpl.onSetupExtra).
 */
public class DefaultSettings {

    public static final Setting<Boolean> playSounds = new Setting<>(true);
    // False shows openings to everyone in the world and keeps the crate busy until it is released.
    public static final Setting<Boolean> autoSave = new Setting<>(false);
    public static final Setting<Integer> maxAttempts = new Setting<>(1);
    // True broadcasts a prize to the whole server instead of the crate's world.
    public static final Setting<Boolean> broadcastToServer = new Setting<>(false);
    // Height above the crate at which the won prize floats.
    public static final Setting<Double> prizeHeight = new Setting<>(1.0);
    public static final Setting<Boolean> privateSounds = new Setting<>(false);
    // False refuses the command that gives crate items.
    public static final Setting<Boolean> giveCrateItems = new Setting<>(true);

    public static void load() {
        YamlConfiguration config = LeafCratesBase.getInstance().getPluginConfig("config.yml").getRawConfig();

        playSounds.setValue(config.getBoolean("playSounds", true));
        autoSave.setValue(config.getBoolean("autoSave", false));
        maxAttempts.setValue(config.getInt("maxAttempts", 1));
        broadcastToServer.setValue(config.getBoolean("broadcastToServer", false));
        prizeHeight.setValue(config.getDouble("prizeHeight", 1.0));
        privateSounds.setValue(config.getBoolean("privateSounds", false));
        giveCrateItems.setValue(config.getBoolean("giveCrateItems", true));
    }
}
