// Stand-in for the Paper 1.21.4 API: the server as plug-ins see it.
package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    List<World> getWorlds();

    BlockData createBlockData(Material material);
}
