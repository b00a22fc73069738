// Stand-in for the Paper 1.21.4 API: the server's table of commands.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {

    boolean register(String label, String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String cmdLine);

    Command getCommand(String name);
}
