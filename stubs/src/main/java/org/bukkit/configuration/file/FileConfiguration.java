// Stand-in for the Paper 1.21.4 API: settings read from a file, addressed by dotted paths.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {

    private final Map<?, ?> values;

    protected FileConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    /** The value at a path such as "a.b", or null when some part of the path is missing. */
    public Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(part);
        }
        return value;
    }

    /** The boolean at the path, or {@code def} when the path holds no boolean. */
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }
}
