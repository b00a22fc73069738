// Stand-in for the Paper 1.21.4 API: a player who may be offline; the cloud library registers a parser for it.
package org.bukkit;

public interface OfflinePlayer {
}
