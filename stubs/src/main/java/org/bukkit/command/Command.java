// Stand-in for the Paper 1.21.4 API: a command that the command map dispatches.
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private String label;
    private final List<String> aliases;

    /** The description and usage are for help pages, which the stand-in server has none of. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.label = name;
        this.aliases = List.copyOf(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completes the last argument; a command that completes nothing returns an empty list. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit's default offers online player names matching the last argument instead.
        return List.of();
    }

    public boolean testPermissionSilent(CommandSender target) {
        // Always true; Bukkit checks the command's permission, if one is set.
        return true;
    }

    public String getLabel() {
        return label;
    }

    public boolean setLabel(String label) {
        this.label = label;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
