// Stand-in for the Paper 1.21.4 server: the program that runs it. It loads one plug-in jar, ticks
// 20 times a second, and between two ticks runs one line typed at the console.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Console lines: a command ({@code moparticles list}); the same with a leading {@code /}, typed by
 * the player in chat; {@code tab <partial command>}, the completions the Tab key would offer;
 * {@code entities}, the live display entities; {@code stop}, or the end of input, to disable the
 * plug-in and exit.
 */
public final class Main {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-stub.jar <plug-in jar>");
            System.exit(2);
        }
        CraftServer server = new CraftServer(new File("."), System.out);
        URLClassLoader classLoader = new URLClassLoader(
                new URL[]{new File(args[0]).toURI().toURL()}, Main.class.getClassLoader());
        server.loadPlugin(classLoader);
        server.enablePlugins();
        server.getLogger().info("Done. Type a command, \"tab <command>\", \"entities\" or \"stop\".");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                server.getLogger().warning("Console input failed: " + e);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        for (String line; !"stop".equals(line = lines.poll()); ) {
            if (line != null) runLine(server, line);
            server.tick();
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
        server.getLogger().info("Stopping the server");
        server.disablePlugins();
        System.exit(0);
    }

    private static void runLine(CraftServer server, String line) {
        if (line.isBlank()) return;
        if (line.equals("entities")) {
            server.describeEntities().forEach(System.out::println);
            System.out.println(server.getWorld().getEntities().size() + " display entities");
        } else if (line.startsWith("tab ")) {
            System.out.println(server.getCommandMap().tabComplete(server.getConsoleSender(), line.substring(4)));
        } else if (line.startsWith("/")) {
            server.dispatchCommand(server.getPlayer(), line.substring(1));
        } else {
            server.dispatchCommand(server.getConsoleSender(), line);
        }
    }
}
