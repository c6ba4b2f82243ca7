package com.evvalia.crates.platform.bukkit.settings;

/**
 * One value of config.yml, kept in memory once DefaultSettings.load has read it.
 */
public class Setting<T> {

    private T value;

    public Setting(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
