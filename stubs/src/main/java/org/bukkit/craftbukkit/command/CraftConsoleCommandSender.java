// Stand-in for the Paper 1.21.4 server: the console, which prints what it is sent and holds every permission.
package org.bukkit.craftbukkit.command;

import java.io.PrintStream;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;

public final class CraftConsoleCommandSender implements ConsoleCommandSender {

    private final PrintStream out;

    public CraftConsoleCommandSender(PrintStream out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.println(CraftServer.stripColour(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
