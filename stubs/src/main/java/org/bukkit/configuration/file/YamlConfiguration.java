// Stand-in for the Paper 1.21.4 API: a configuration read from a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** A missing or unreadable file gives an empty configuration, as on a server. */
    public static YamlConfiguration loadConfiguration(File file) {
        Object loaded = null;
        if (file.isFile()) {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                loaded = new Yaml().load(reader);
            } catch (IOException | RuntimeException e) {
                // Bukkit logs this failure to the server log instead.
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return new YamlConfiguration(loaded instanceof Map<?, ?> map ? map : Map.of());
    }
}
