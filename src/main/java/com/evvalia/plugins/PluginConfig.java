/*
 * Wraps one YAML file. The constructor reads it once, getters read the in-memory copy, set changes
 * only that copy, and save writes the whole copy back to the same file. Later edits to the file on
 * disk are not seen by this object.
 */
package com.evvalia.plugins;

import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

/**
 * One YAML file of the data folder, read when it is first asked for and written back by save.
 */
public class PluginConfig {

    private final File file;
    private final YamlConfiguration config;

    public PluginConfig(File file) {
        this.file = file;
        try {
            // A missing file gives an empty configuration, and only save creates the file.
            this.config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so an unreadable file fails whoever
            // asked for this config.
            throw new UncheckedIOException(e);
        }
    }

    public YamlConfiguration getRawConfig() {
        return config;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return config.getConfigurationSection(path);
    }

    public Set<String> getKeys(boolean deep) {
        return config.getKeys(deep);
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public int getInt(String path) {
        return config.getInt(path);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    public List<Integer> getIntegerList(String path) {
        return config.getIntegerList(path);
    }

    public void set(String path, Object value) {
        config.set(path, value);
    }

    public void save() {
        try {
            // Overwrites the whole file with the in-memory values, including any changes made
            // through set.
            config.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
