// Stand-in for the Paper 1.21.4 server: the one online player, who holds every permission.
package org.bukkit.craftbukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CraftPlayer extends CraftEntity implements Player {

    private final String name;
    private final PrintStream out;
    private final Set<Entity> shown = new HashSet<>();

    public CraftPlayer(CraftWorld world, Location location, String name, PrintStream out) {
        super(world, location);
        this.name = name;
        this.out = out;
    }

    /** Printed as the player's chat, marked as such. */
    @Override
    public void sendMessage(String message) {
        out.println("[to " + name + "] " + CraftServer.stripColour(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        // Only records the entity; Paper also sends the entity to this player's client.
        shown.add(entity);
    }

    @Override
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() || shown.contains(entity);
    }
}
