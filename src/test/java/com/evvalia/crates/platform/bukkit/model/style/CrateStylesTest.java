/*
 * Checks that CrateStyles builds a CrateReward from each top-level section of a styles config and
 * finds it by id. A section holding only global gets its id as its name. Null or unknown ids give
 * null, and a new load replaces the previous set.
 */
package com.evvalia.crates.platform.bukkit.model.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cryptomorin.xseries.XMaterial;
import com.evvalia.crates.platform.bukkit.rewards.CrateReward;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;

import org.junit.jupiter.api.Test;

class CrateStylesTest {

    @Test
    void stylesAreBuiltFromStylesYmlAndFoundById() {
        YamlConfiguration styles = new YamlConfiguration();
        styles.set("bau.name", "&6Baú");
        styles.set("bau.material", "CHEST");
        styles.set("bau.oneTime", true);
        styles.set("simples.global", true);
        CrateStyles.loadStyles(styles);

        CrateReward bau = CrateStyles.findStyle("bau");
        assertEquals("&6Baú", bau.getName());
        assertEquals(XMaterial.CHEST, bau.getMaterial());
        assertTrue(bau.isOneTime());
        // simples sets no name, so its id is expected as the name.
        assertEquals("simples", CrateStyles.findStyle("simples").getName());
        assertNull(CrateStyles.findStyle(null));
        assertNull(CrateStyles.findStyle("outro"));

        // Setting the key to null removes the bau section, so the second load must drop bau and
        // leave only simples in registered.
        styles.set("bau", null);
        CrateStyles.loadStyles(styles);
        assertNull(CrateStyles.findStyle("bau"));
        assertEquals(1, CrateStyles.registered.size());
    }
}
