package com.evvalia.plugins.platform.bukkit.loader;

import com.evvalia.plugins.PluginLoader;
import com.evvalia.plugins.loader.interfaces.LoggingProvider;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Bukkit side of the loader, as the bootstrap sees it.
 */
public interface BukkitLoaderInterface extends Plugin {

    PluginLoader getBukkitPluginLoader();

    JavaPlugin getCorePlugin();

    LoggingProvider getLoggingProvider();
}
