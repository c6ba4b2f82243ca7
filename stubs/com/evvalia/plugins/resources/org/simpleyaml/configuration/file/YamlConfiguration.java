// Small replacement for Simple-YAML (not served by any registry), on snakeyaml: only the members this plug-in calls.
package com.evvalia.plugins.resources.org.simpleyaml.configuration.file;

import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A YAML document: mappings become sections, everything else (lists included) stays as snakeyaml reads it.
 */
public class YamlConfiguration extends FileConfiguration {

    /** Reads the file; a file that is not there yet gives an empty document. */
    public static YamlConfiguration loadConfiguration(File file) throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            config.load(file);
        }
        return config;
    }

    @Override
    public void load(File file) throws IOException {
        Object root;
        try {
            root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (YAMLException e) {
            throw new IOException("YAML inválido em " + file + ": " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new IOException("YAML inválido em " + file + ": o topo não é um mapa");
        }
        values.clear();
        if (root != null) {
            fill(this, (Map<?, ?>) root);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                fill(section.createSection(key), (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // Only the values are written, so any comments the loaded file had are lost on save,
        // unlike Simple-YAML, whose YamlConfiguration keeps a file's comments through load and
        // save.
        Map<String, Object> root = toMap(this);
        String text = root.isEmpty() ? "" : new Yaml(options).dump(root);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
        }
        return map;
    }
}
