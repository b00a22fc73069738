// Stand-in for the Paper 1.21.4 API: the server's plug-ins and event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);
}
