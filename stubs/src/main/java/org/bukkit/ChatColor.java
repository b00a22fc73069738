// Stand-in for the Paper 1.21.4 API: legacy colour codes; the cloud library colours its errors red.
package org.bukkit;

public enum ChatColor {
    RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
