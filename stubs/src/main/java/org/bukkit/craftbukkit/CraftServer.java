// Stand-in for the Paper 1.21.4 server: one world with one player, a console, a command map, a
// scheduler, and the plug-ins it loads. The cloud library finds the command map here by reflection.
// Brigadier, which a server ships, is served by no registry here, so this server names no Minecraft
// version: the cloud library then picks its parsers that work without Brigadier.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.block.CraftBlockData;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.joml.Vector3f;

public final class CraftServer implements Server {

    private final Logger logger = Logger.getAnonymousLogger();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final PluginManager pluginManager = new SimplePluginManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final CraftWorld world = new CraftWorld("world");
    private final CraftPlayer player;
    private final CraftConsoleCommandSender console;
    private final JavaPluginLoader loader;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Thread primaryThread = Thread.currentThread();

    /**
     * Plug-ins get their data folders under {@code <workingDirectory>/plugins}; the console, the
     * player's chat and the log print to {@code out}. The calling thread is the main thread.
     */
    public CraftServer(File workingDirectory, PrintStream out) {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        console = new CraftConsoleCommandSender(out);
        player = new CraftPlayer(world, new Location(world, 0, 64, 0), "Player", out);
        world.addPlayer(player);
        loader = new JavaPluginLoader(this, new File(workingDirectory, "plugins"));
        Bukkit.setServer(this);
    }

    public static String stripColour(String message) {
        return message.replaceAll("\u00A7.", "");
    }

    /** Read by the cloud library, which registers its commands here. */
    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public List<World> getWorlds() {
        // A new unmodifiable list each call; Paper returns a modifiable copy.
        return List.of(world);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return new CraftBlockData(material);
    }

    public CraftWorld getWorld() {
        return world;
    }

    public CraftPlayer getPlayer() {
        return player;
    }

    public CraftConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, and calls its onLoad. */
    public JavaPlugin loadPlugin(ClassLoader classLoader) throws Exception {
        JavaPlugin plugin = loader.loadPlugin(classLoader);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        plugins.forEach(loader::enablePlugin);
    }

    public void disablePlugins() {
        // Disables in load order, whereas Paper's plugin manager disables the last-loaded plug-in
        // first.
        plugins.forEach(loader::disablePlugin);
    }

    /** One game tick: runs the scheduler's due tasks. */
    public void tick() {
        // Only scheduled tasks run; unlike a server tick, no world or entity is updated.
        scheduler.mainThreadHeartbeat();
    }

    /** Runs a command line without its slash; tells the sender when no command has that label. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** A line for each live display entity, as a player would see it. */
    public List<String> describeEntities() {
        List<String> lines = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            Location at = entity.getLocation();
            Vector3f scale = ((Display) entity).getTransformation().getScale();
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%s at %.3f %.3f %.3f",
                    entity.getName(), at.getX(), at.getY(), at.getZ()));
            if (entity instanceof ItemDisplay display && display.getItemStack() != null) {
                ItemMeta meta = display.getItemStack().getItemMeta();
                List<Color> colors = meta.getCustomModelDataComponent().getColors();
                line.append(" model=").append(meta.getItemModel())
                        .append(" tint=").append(colors.isEmpty() ? "none" : colors.get(0));
            } else if (entity instanceof BlockDisplay display && display.getBlock() != null) {
                line.append(" block=").append(display.getBlock().getMaterial());
            }
            line.append(String.format(Locale.ROOT, " scale=%.3f %.3f %.3f", scale.x, scale.y, scale.z));
            line.append(player.canSee(entity) ? " seen" : " unseen");
            lines.add(line.toString());
        }
        return lines;
    }
}
