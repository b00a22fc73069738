// Stand-in for the Paper 1.21.4 server: its plug-in manager.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public final class SimplePluginManager implements PluginManager {

    /** The stand-in server fires no events, so a listener has nothing to hear and is not kept. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
    }
}
