// Stand-in for the Paper 1.21.4 API: a world that holds entities and players.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {

    String getName();

    List<Player> getPlayers();

    /** Creates the entity, hands it to {@code function} before it is added, then adds it. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
