package com.evvalia.crates.platform.bukkit.model.style;

import com.evvalia.crates.platform.bukkit.rewards.CrateReward;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The crate styles of styles.yml, by id. Each top-level section is one style; the section itself
 * is kept as the style's config, which its effect reads.
 */
public class CrateStyles {

    public static Map<String, CrateReward> registered = new HashMap<>();

    public static void loadStyles(YamlConfiguration config) {
        // A reload rebuilds the registry instead of merging into it.
        registered.clear();

        for (String id : config.getKeys(false)) {
            ConfigurationSection section = config.getConfigurationSection(id);
            if (section == null) {
                continue;
            }

            XMaterial material = section.contains("material")
                    ? XMaterial.matchXMaterial(section.getString("material")).orElse(null)
                    : null;

            registered.put(id, new CrateReward(id, section.getString("name", id), material,
                    section.getString("item"), section.getBoolean("oneTime", false),
                    section.getBoolean("stackable", false), section.getBoolean("global", false), section));
        }
    }

    public static CrateReward findStyle(String id) {
        return id == null ? null : registered.get(id);
    }
}
