/*
 * Connects the server's lifecycle to the crates bootstrap. onLoad builds the plug-in loader, the
 * holder and the bootstrap and calls load. onEnable and onDisable then pass through to enable and
 * disable.
 */
package com.evvalia.plugins.platform.bukkit.loader;

import com.evvalia.core.platform.bukkit.EvvaLiaHolder;
import com.evvalia.crates.platform.bukkit.LeafCrates;
import com.evvalia.plugins.PluginLoader;
import com.evvalia.plugins.loader.interfaces.LoggingProvider;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class (plugin.yml): the server drives it, and it drives the bootstrap.
 */
public class BukkitLoader extends JavaPlugin implements BukkitLoaderInterface {

    private PluginLoader pluginLoader;
    private LeafCrates bootstrap;

    @Override
    public void onLoad() {
        // The loader exists before the holder and the bootstrap are built, so
        // getBukkitPluginLoader and getLoggingProvider already return it while they start.
        pluginLoader = new PluginLoader(this);
        new EvvaLiaHolder(pluginLoader);
        bootstrap = new LeafCrates(this);
        // load runs during onLoad, which comes before any plug-in is enabled.
        bootstrap.load();
    }

    @Override
    public void onEnable() {
        bootstrap.enable();
    }

    @Override
    public void onDisable() {
        bootstrap.disable();
    }

    @Override
    public PluginLoader getBukkitPluginLoader() {
        return pluginLoader;
    }

    @Override
    public JavaPlugin getCorePlugin() {
        return this;
    }

    @Override
    public LoggingProvider getLoggingProvider() {
        return pluginLoader.getLoggingProvider();
    }
}
