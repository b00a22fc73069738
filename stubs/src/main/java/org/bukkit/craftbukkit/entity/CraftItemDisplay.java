// Stand-in for the Paper 1.21.4 server: an item display, which keeps its item.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public final class CraftItemDisplay extends CraftDisplay implements ItemDisplay {

    private ItemStack item;

    public CraftItemDisplay(CraftWorld world, Location location) {
        super(world, location);
    }

    @Override
    public ItemStack getItemStack() {
        // Null until setItemStack and the stored stack itself, unlike Paper, which gives a copy
        // and air when unset.
        return item;
    }

    @Override
    public void setItemStack(ItemStack item) {
        this.item = item;
    }

    /** How the client holds the item; the stand-in renders nothing. */
    @Override
    public void setItemDisplayTransform(ItemDisplayTransform display) {
    }
}
