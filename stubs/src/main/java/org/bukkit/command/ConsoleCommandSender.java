// Stand-in for the Paper 1.21.4 API: the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
