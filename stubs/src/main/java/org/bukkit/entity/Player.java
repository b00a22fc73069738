// Stand-in for the Paper 1.21.4 API: a player who is online.
package org.bukkit.entity;

import org.bukkit.plugin.Plugin;

public interface Player extends Entity {

    boolean isOnline();

    /** Lets this player see an entity that is hidden by default. */
    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);
}
