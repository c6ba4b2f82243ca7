// Small replacement for Simple-YAML (not served by any registry), on snakeyaml: only the members this plug-in calls.
package com.evvalia.plugins.resources.org.simpleyaml.configuration.file;

import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;

import java.io.File;
import java.io.IOException;

/**
 * A whole document that is read from and written to a file.
 */
public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration() {
        super("");
    }

    /** Replaces the values with the file's. */
    public abstract void load(File file) throws IOException;

    /** Writes the values to the file, creating its folders. */
    public abstract void save(File file) throws IOException;
}
