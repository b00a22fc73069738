// Stand-in for the Paper 1.21.4 API: plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String main;
    private final String version;

    /** Throws IllegalArgumentException when name, main or version is missing. */
    public PluginDescriptionFile(InputStream stream) {
        // Paper throws InvalidDescriptionException for a bad plugin.yml and also checks the name's
        // characters; this stub only requires the three keys.
        Map<?, ?> yaml = new Yaml().load(stream);
        name = required(yaml, "name");
        main = required(yaml, "main");
        version = required(yaml, "version");
    }

    private static String required(Map<?, ?> yaml, String key) {
        Object value = yaml == null ? null : yaml.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
