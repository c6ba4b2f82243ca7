/*
 * Gives the manager a non-premium setup. It loads the default settings and then switches off
 * sounds and auto-save and limits attempts to one.
 */
package com.evvalia.crates.platform.bukkit.manager;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;

public class CrateManagerImpl extends CrateManager {

  public CrateManagerImpl(final LeafCratesBase plugin) {
    super(plugin);
  }

  @Override
  public boolean isPremium() {
    return false;
  }

  @Override
  public void onSetupExtra() {
    DefaultSettings.load();
    // These overrides run after load(), so the values loaded from the defaults are replaced by the
    // fixed ones set here.
    DefaultSettings.playSounds.setValue(false);
    DefaultSettings.autoSave.setValue(false);
    DefaultSettings.maxAttempts.setValue(1);
  }
}
