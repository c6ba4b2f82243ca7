// Stand-in for the maker's core library (com.evvalia.core): only the members this plug-in calls.
package com.evvalia.core.platform.bukkit;

import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.PluginLoader;

/**
 * Gives the running plug-in's loader services to code that has no reference to it.
 */
public class EvvaLiaHolder {

    private static EvvaLiaHolder instance;

    private final PluginLoader loader;

    public EvvaLiaHolder(PluginLoader loader) {
        this.loader = loader;
        instance = this;
    }

    public static EvvaLiaHolder getInstance() {
        return instance;
    }

    public PluginConfig getMessages() {
        return loader.getMessages();
    }
}
