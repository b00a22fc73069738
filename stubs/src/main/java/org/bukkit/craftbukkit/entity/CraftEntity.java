// Stand-in for the Paper 1.21.4 server: an entity with a position, until it is removed.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;

public abstract class CraftEntity implements Entity {

    protected final CraftWorld world;
    private Location location;
    private boolean valid = true;
    private boolean visibleByDefault = true;

    protected CraftEntity(CraftWorld world, Location location) {
        this.world = world;
        this.location = location.clone();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Fails for a removed entity. */
    @Override
    public boolean teleport(Location location) {
        if (!valid) return false;
        this.location = location.clone();
        return true;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        valid = false;
        world.removeEntity(this);
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    // The stand-in has no chunks to save, no damage, no physics and no sound, so these change nothing.
    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
    }

    @Override
    public void setGravity(boolean gravity) {
    }

    @Override
    public void setSilent(boolean silent) {
    }

    /** Only players read messages. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName().substring("Craft".length());
    }
}
