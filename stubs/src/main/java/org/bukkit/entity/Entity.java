// Stand-in for the Paper 1.21.4 API: an entity in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    Location getLocation();

    boolean teleport(Location location);

    boolean isValid();

    void remove();

    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);

    void setPersistent(boolean persistent);

    void setInvulnerable(boolean invulnerable);

    void setGravity(boolean gravity);

    void setSilent(boolean silent);
}
