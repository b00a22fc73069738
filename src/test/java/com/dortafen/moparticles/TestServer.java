package com.dortafen.moparticles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.craftbukkit.CraftServer;

/** The plug-in on the stand-in server, loaded from its plugin.yml as the start command loads it. */
final class TestServer {

    /**
     * Collects everything the server prints until output() drains it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final CraftServer server;
    final MoParticlesPlugin plugin;
    final File dataFolder;

    /** Loads the plug-in (onLoad) in a fresh working directory; {@link #enable()} enables it. */
    TestServer(Path workingDirectory) throws Exception {
        // Autoflush puts each line in the buffer before output() reads it.
        server = new CraftServer(workingDirectory.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (MoParticlesPlugin) server.loadPlugin(TestServer.class.getClassLoader());
        dataFolder = plugin.getDataFolder();
    }

    TestServer enable() {
        server.enablePlugins();
        return this;
    }

    /** What the server printed since the last call: log lines, and messages to the console and the player. */
    String output() {
        String text = out.toString(StandardCharsets.UTF_8);
        // The reset makes each call return only text printed since the previous call.
        out.reset();
        return text;
    }

    /** Runs a line typed at the console and returns what it printed. */
    String console(String commandLine) {
        // Drains earlier output so the reply holds only this command's lines.
        output();
        server.dispatchCommand(server.getConsoleSender(), commandLine);
        return output();
    }

    /** Runs a line typed by the player in chat, without its slash, and returns what it printed. */
    String player(String commandLine) {
        output();
        server.dispatchCommand(server.getPlayer(), commandLine);
        return output();
    }

    void tick(int ticks) {
        // One server tick per pass; animations advance one frame per tick.
        for (int i = 0; i < ticks; i++) server.tick();
    }
}
