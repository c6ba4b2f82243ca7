// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.configuration.file;

import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A YAML file's values, read by dotted path. */
public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) {
        this.root = root == null ? new LinkedHashMap<>() : root;
    }

    /** Reads the file, or, when it is missing, the stream (e.g. the default from the class path); empty when neither exists. */
    public static FileConfiguration load(File file, InputStream defaults) {
        try (InputStream in = file.isFile() ? Files.newInputStream(file.toPath()) : defaults) {
            return new FileConfiguration(in == null ? null : new Yaml().load(in));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load " + file, e);
        }
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List) {
            for (Object element : (List<?>) get(path)) {
                if (element != null) list.add(String.valueOf(element));
            }
        }
        return list;
    }
}
