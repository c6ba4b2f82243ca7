package com.evvalia.plugins.loader.interfaces;

import com.evvalia.plugins.PluginInfo;
import com.evvalia.plugins.PluginLoader;

/**
 * What the loader drives: it creates the bootstrap, then calls load, enable and disable.
 */
public interface LoaderBootstrap {

    String getName();

    String getVersion();

    PluginLoader getPluginLoader();

    Object getPlugin();

    PluginInfo pluginInfo();

    void load();

    void enable();

    void disable();

    void reload();
}
