// Stand-in for the Paper 1.21.4 API: a plug-in's logger, which puts "[Name] " before each message.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {

    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getName(), null);
        prefix = "[" + context.getName() + "] ";
        setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }
}
