// Stand-in for the Paper 1.21.4 API: a command that belongs to a plug-in.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {

    Plugin getPlugin();
}
