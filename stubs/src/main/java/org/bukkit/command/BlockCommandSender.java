// Stand-in for the Paper 1.21.4 API: a command block as a sender; the stand-in server has none.
package org.bukkit.command;

public interface BlockCommandSender extends CommandSender {
}
