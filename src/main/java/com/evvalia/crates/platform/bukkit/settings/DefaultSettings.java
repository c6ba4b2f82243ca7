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
    public static final Setting<Boolean> silentMode = new Setting<>(false);
    // Height above the crate at which the won prize floats.
    public static final Setting<Double> animationSpeed = new Setting<>(1.0);
    public static final Setting<Boolean> PRIVATE_SOUNDS = new Setting<>(false);
    // False refuses giving crate keys as items.
    public static final Setting<Boolean> showHolograms = new Setting<>(true);

    public static void load() {
        YamlConfiguration config = LeafCratesBase.getInstance().getPluginConfig("config.yml").getRawConfig();

        playSounds.setValue(config.getBoolean("playSounds", true));
        autoSave.setValue(config.getBoolean("autoSave", false));
        maxAttempts.setValue(config.getInt("maxAttempts", 1));
        silentMode.setValue(config.getBoolean("silentMode", false));
        animationSpeed.setValue(config.getDouble("animationSpeed", 1.0));
        PRIVATE_SOUNDS.setValue(config.getBoolean("privateSounds", false));
        showHolograms.setValue(config.getBoolean("showHolograms", true));
    }
}
