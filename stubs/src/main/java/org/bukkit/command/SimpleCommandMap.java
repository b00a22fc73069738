// Stand-in for the Paper 1.21.4 API: the command map that the console and players type into.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {

    /** Label to command, with each command also under "prefix:label"; the cloud library edits it directly. */
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * Always takes "prefix:label"; takes the bare label and each alias only while free. Returns
     * false when the bare label was taken, and the command is then labelled "prefix:label".
     */
    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        for (String alias : command.getAliases()) {
            knownCommands.put(fallbackPrefix + ":" + alias, command);
            knownCommands.putIfAbsent(alias, command);
        }
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        command.setLabel(registered ? label : fallbackPrefix + ":" + label);
        return registered;
    }

    /** Returns false when no command has the line's first word as its label. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command target = getCommand(words[0]);
        if (target == null) {
            return false;
        }
        // An exception from execute passes through as is; Bukkit wraps it in CommandException.
        target.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /**
     * Without a space, the labels that start with the line; after one, the command's own
     * completions of its arguments, the last of which may be empty. Null for an unknown or
     * forbidden command.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space < 0) {
            // Labels come back without a leading slash, unlike Bukkit, which adds one for players.
            return knownCommands.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(cmdLine.toLowerCase(Locale.ROOT)))
                    .filter(e -> e.getValue().testPermissionSilent(sender))
                    .map(Map.Entry::getKey)
                    .sorted()
                    .toList();
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) {
            return null;
        }
        return target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }
}
