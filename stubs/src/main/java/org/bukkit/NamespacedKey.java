// Stand-in for the Paper 1.21.4 API: a "namespace:key" resource location.
package org.bukkit;

import java.util.regex.Pattern;

public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /** Throws IllegalArgumentException naming the part (namespace or key) that is malformed. */
    public NamespacedKey(String namespace, String key) {
        // This stub has no check limiting namespace:key to fewer than 256 characters, unlike
        // Bukkit, which throws for a longer key.
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /**
     * Reads "namespace:key", or a bare key under {@code minecraft}; returns null when either part is
     * malformed.
     */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        int colon = string.indexOf(':');
        String namespace = colon <= 0 ? MINECRAFT : string.substring(0, colon);
        String key = string.substring(colon + 1);
        if (!VALID_NAMESPACE.matcher(namespace).matches() || !VALID_KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && other.namespace.equals(namespace) && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
