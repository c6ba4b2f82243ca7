/*
 * Drives the plug-in's load through its loader against a temporary data folder. It then checks
 * that loading a prize file whose only prize names no rarity logs that the prize cannot be loaded,
 * and that the file yields no prizes. Log lines are captured by a handler on the loader's logger,
 * so the assertions compare the exact message text.
 */
package com.evvalia.crates.platform.bukkit.manager;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.plugins.platform.bukkit.loader.BukkitLoader;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.server.HostServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Crate config loading (setup) on the manager that the start leaves behind, since its storage stops at a hidden
 * string; no rarity is configured, as each one stops at its own.
 */
class CrateManagerTest {

    @TempDir
    Path data;

    @Test
    void setupSkipsAPrizeWithoutRarityWhenNoRarityIsLoaded() throws Exception {
        Bukkit.setServer(new HostServer());
        BukkitLoader host = new BukkitLoader();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            // The loader reads its description from the plugin.yml on the test classpath and takes
            // the JUnit temporary directory as its data folder; the prize file below is written
            // into that same folder.
            host.init(new PluginDescriptionFile(in), data.toFile());
        }
        // A copy-on-write list, so that records published by the logger on any thread and the
        // reads in the assertions don't interfere.
        List<String> log = new CopyOnWriteArrayList<>();
        host.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        host.onLoad();
        Files.createDirectories(data.resolve("prizes"));
        // Written after onLoad and before setup; its one prize, premio, has a chance of 1 and no
        // rarity key.
        Files.writeString(data.resolve("prizes/sem-raridade.yml"), "premio: {chance: 1}\n");
        LeafCratesBase plugin = LeafCratesBase.getInstance();
        // The test expects createCrates to end with ArrayIndexOutOfBoundsException, then goes on
        // with the CrateManager instance that this call leaves behind.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> plugin.createCrates(plugin));
        CrateManager crates = CrateManager.getInstance();

        crates.setup();

        // The rarity is printed as null because the prize names none. Passing log.toString() as
        // the message shows every captured line when the assertion fails.
        assertTrue(log.contains("[LeafCrates] Raridade \"null não encontrada. Não é possível carregar o prêmio \"premio\""), log.toString());
        assertTrue(log.contains("[LeafCrates] Arquivo de prêmios \"sem-raridade.yml\" carregado com 0 prêmios!"), log.toString());
    }
}
