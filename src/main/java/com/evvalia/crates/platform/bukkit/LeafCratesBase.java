/*
 * Lifecycle base of the crates plugin, where the loader calls load before enable and may later
 * call reload. load records whether config.yml was absent, and enable uses that to copy files from
 * the legacy LeafMysteryBox folder. enable then loads the config, crate, style, menu and prize
 * files, builds the crate manager through the subclass, starts the repeating tasks, and registers
 * the commands, listener and API. The crates field is shared with CrateTickTask in the same
 * package and stays null until enable has run.
 */
package com.evvalia.crates.platform.bukkit;

import com.evvalia.crates.platform.bukkit.api.CratesAPI;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.listener.CrateListener;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.crates.platform.bukkit.menu.CacheGiveCommand;
import com.evvalia.crates.platform.bukkit.menu.CrateGiveCommand;
import com.evvalia.crates.platform.bukkit.menu.CrateWandCommand;
import com.evvalia.crates.platform.bukkit.menu.GiveCrateCommand;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.PluginInfo;
import com.evvalia.plugins.PluginLoader;
import com.evvalia.plugins.loader.interfaces.LoaderBootstrap;
import com.evvalia.plugins.loader.interfaces.LoggingProvider;
import com.evvalia.plugins.platform.bukkit.loader.BukkitLoaderInterface;
import com.cryptomorin.xseries.messages.ActionBar;
import com.evvalia.products.leafcrates.platform.bukkit.LeafCratesAPIHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class LeafCratesBase implements LoaderBootstrap {

    /**
     * Set by the constructor, so the most recently built instance wins; null before any
     * construction.
     */
    private static LeafCratesBase instance;
    private final BukkitLoaderInterface host;
    private PluginLoader pluginLoader;
    CrateManager crates;
    private JavaPlugin javaPlugin;
    private boolean firstRun;
    private boolean migrated;

    public LeafCratesBase(Object loader) {
        // Throws ClassCastException when the loader is not a BukkitLoaderInterface.
        instance = this;
        this.host = (BukkitLoaderInterface) loader;
        this.javaPlugin = host.getCorePlugin();
    }

    @Override
    public String getName() {
        return "LeafCrates";
    }

    @Override
    public String getVersion() {
        return host.getBukkitPluginLoader().getVersion();
    }

    public BukkitLoaderInterface getHost() {
        return host;
    }

    @Override
    public PluginLoader getPluginLoader() {
        return pluginLoader;
    }

    public CrateManager getCrates() {
        return crates;
    }

    @Override
    public void load() {
        pluginLoader = host.getBukkitPluginLoader();

        try {
            // The path is relative to the server's working directory, not the data folder, and is
            // checked in load so that it reflects the state before enable runs.
            this.firstRun = !new File("plugins/" + getName() + "/config.yml").exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract CrateManager createCrates(LeafCratesBase plugin);

    public void migrateLegacyFiles() {
        final var pluginFolder = new File("plugins/LeafMysteryBox");
        final var pluginNewFolder = new File("plugins/" + getName());
        if (pluginFolder.exists()) {
            // Set as soon as the legacy folder exists, before copying, so it stays true even if
            // the copy fails.
            migrated = true;
            try {
                migrateFiles(pluginFolder, pluginNewFolder);
                getLogger().info("§aMigração de \"LeafMysteryBox\" concluida com sucesso!");
            } catch (IOException e) {
                e.printStackTrace();
                getLogger().error("Falha ao migrar arquivos de \"LeafMysteryBox\"");
            }
        }
    }

    private void migrateFiles(File source, File target) throws IOException {
        // The name test applies at every level, to files and folders alike; for example a folder
        // named backup.db is skipped along with everything inside it.
        if (source.getName().contains("commands.yml") || source.getName().contains("config.yml") || source.getName().contains(".db")) {
            return;
        }

        if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdirs();
            }

            String[] files = source.list();
            // list returns null on an I/O error, and that subtree is then skipped without a
            // message.
            if (files != null) {
                for (String file : files) {
                    migrateFiles(new File(source, file), new File(target, file));
                }
            }
        } else {
            // Only a backslash-separated prefix is removed, so plugins\LeafCrates\prizes\a.yml is
            // logged as prizes\a.yml, while a path with forward slashes is logged in full.
            getLogger().info("§eMigrando \"" + target.toPath().toString().replace("plugins\\" + getName() + "\\", "") + "\" de LeafMysteryBox para " + getName());
            // REPLACE_EXISTING overwrites any file of the same name already in the new folder.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void enable() {
        pluginLoader.keepSaveConfig("config.yml");

        if (firstRun) {
            migrateLegacyFiles();
        }

        String cratesFilename = "crates.yml";

        // An existing boxes.yml in the data folder is loaded in place of crates.yml.
        if (new File(pluginLoader.getDataFolder(), "boxes.yml").exists()) {
            cratesFilename = "boxes.yml";
            getLogger().warning("Utilizando arquivo \"boxes.yml\" para crates ao em vez de \"crates.yml\" por compatibilidade direta. Apague-o caso queira usar o crates.yml");
        }

        pluginLoader.loadFiles("styles.yml");

        pluginLoader.loadFiles(cratesFilename, "rarities", "locations");
        pluginLoader.loadFiles("menus/inspect-menu.yml", "menus/inspect-historic-menu.yml");

        // The two sample prize files are written only when the prizes folder is missing, so a
        // folder that exists but is empty receives no samples.
        var prizes = new File(pluginLoader.getDataFolder(), "prizes");
        if (!prizes.exists()) {
            prizes.mkdirs();
            pluginLoader.loadFiles("prizes/caixa-padrao.yml");
            pluginLoader.loadFiles("prizes/caixa-avancada.yml");
        }

        // Assigned after all files are loaded and before the tasks, listener and API below, all of
        // which use this manager.
        this.crates = createCrates(this);

        // Every 20 ticks, about one second at 20 ticks per second, each player in wand mode sees
        // the editor hint on the action bar.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(host, () -> {
            for (Player player : CrateWandCommand.wandPlayers) {
                ActionBar.sendActionBar(player, "§f(Esquerdo para remover) §e§lEDITOR §f(Direito para adicionar)");
            }
        }, 20, 20);

        // Effects run off the main thread on every tick, starting after a delay of 1 tick.
        Bukkit.getScheduler().runTaskTimerAsynchronously(host, new CrateTickTask(this), 1, 1);

        // Holograms are respawned on the main thread first after 1200 ticks and then every 6000
        // ticks, about 1 and 5 minutes at 20 ticks per second.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(host,
                () -> crates.getActiveCrates().forEach(CrateBlock::spawnHolograms),
                1200, 6000);

        pluginLoader.registerCommand(
                GiveCrateCommand.class,
                CrateGiveCommand.class,
                CacheGiveCommand.class,
                CrateWandCommand.class
        );

        Bukkit.getPluginManager().registerEvents(new CrateListener(crates), host);
        LeafCratesAPIHolder.init(new CratesAPI(this));
    }

    @Override
    public void disable() {
    }

    @Override
    public void reload() {
        // Iterates over a copy so the loop is unaffected if dispose changes the active collection.
        for (CrateBlock crate : new ArrayList<>(crates.getActiveCrates())) {
            crate.dispose();
        }
        // setup runs 20 ticks after all the disposals above have finished.
        Bukkit.getScheduler().runTaskLater(host, () -> {
            crates.setup();
        }, 20);
    }

    @Override
    public abstract PluginInfo pluginInfo();

    public static LeafCratesBase getInstance() {
        // Returns null until a subclass has been constructed.
        return instance;
    }

    public FileConfiguration getBukkitConfig() {
        return host.getConfig();
    }

    public PluginConfig getPluginConfig(String config) {
        return host.getBukkitPluginLoader().getConfig(config);
    }

    public LoggingProvider getLogger() {
        return host.getLoggingProvider();
    }

    public PluginConfig getMessages() {
        return pluginLoader.getMessages();
    }

    @Override
    public Object getPlugin() {
        return getHost();
    }
}
