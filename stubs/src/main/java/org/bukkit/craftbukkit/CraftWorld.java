// Stand-in for the Paper 1.21.4 server: the one world, which holds the players and the display entities.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftBlockDisplay;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftItemDisplay;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;

public final class CraftWorld implements World {

    private final String name;
    private final List<Player> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();

    public CraftWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    void addPlayer(Player player) {
        players.add(player);
    }

    /** The live entities other than players, oldest first. */
    public List<Entity> getEntities() {
        // Unlike Bukkit, whose World.getEntities also lists players, this stub keeps players apart
        // and leaves them out.
        return List.copyOf(entities);
    }

    /** As on Paper, an entity is removed only on the main thread; elsewhere this throws IllegalStateException. */
    public void removeEntity(CraftEntity entity) {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Asynchronous entity remove");
        entities.remove(entity);
    }

    /** Spawns item and block displays; other entity types throw IllegalArgumentException. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        CraftEntity entity;
        if (clazz == ItemDisplay.class) {
            entity = new CraftItemDisplay(this, location);
        } else if (clazz == BlockDisplay.class) {
            entity = new CraftBlockDisplay(this, location);
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        }
        T spawned = clazz.cast(entity);
        if (function != null) function.accept(spawned);
        entities.add(entity);
        return spawned;
    }
}
