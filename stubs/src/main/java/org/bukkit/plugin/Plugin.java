// Stand-in for the Paper 1.21.4 API: a loaded plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();
}
