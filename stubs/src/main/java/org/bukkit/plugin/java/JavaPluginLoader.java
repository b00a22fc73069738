// Stand-in for the Paper 1.21.4 server: loads a plug-in from its plugin.yml, then enables and disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private final Server server;
    private final File pluginsFolder;

    public JavaPluginLoader(Server server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    /**
     * Reads plugin.yml from the class loader, creates the main class it names with the data folder
     * {@code plugins/<name>}, and calls onLoad.
     */
    public JavaPlugin loadPlugin(ClassLoader classLoader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = classLoader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml found");
            }
            description = new PluginDescriptionFile(in);
        }
        Class<?> main = Class.forName(description.getMainClass(), true, classLoader);
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), classLoader);
        plugin.getLogger().info("Loading server plugin " + plugin);
        plugin.onLoad();
        return plugin;
    }

    /** A plug-in whose onEnable throws is logged and disabled again, and the server goes on. */
    public void enablePlugin(JavaPlugin plugin) {
        // Unlike Bukkit, no isEnabled check and no PluginEnableEvent here.
        plugin.getLogger().info("Enabling " + plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin, t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        // Likewise no isEnabled check or PluginDisableEvent.
        plugin.getLogger().info("Disabling " + plugin);
        plugin.setEnabled(false);
    }
}
