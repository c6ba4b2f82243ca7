/*
 * Holds the plug-in's name, authors, dependencies and core and premium flags, all set once in the
 * constructor; only the legacy plug-in name can be added afterwards.
 */
package com.evvalia.plugins;

/**
 * The plug-in's name, authors and flags, as the bootstrap describes itself to the loader.
 */
public class PluginInfo {

    private final String name;
    private final String[] authors;
    private final Object dependencies;
    private final boolean core;
    private final boolean premium;
    private String legacyPluginName;

    public PluginInfo(String name, String[] authors, Object dependencies, boolean core, boolean premium) {
        this.name = name;
        this.authors = authors;
        this.dependencies = dependencies;
        this.core = core;
        this.premium = premium;
    }

    /**
     * Returns this, so the call can be chained onto the constructor.
     */
    public PluginInfo legacyPluginName(String legacyPluginName) {
        this.legacyPluginName = legacyPluginName;
        return this;
    }
}
