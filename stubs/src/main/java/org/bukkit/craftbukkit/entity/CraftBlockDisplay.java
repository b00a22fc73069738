// Stand-in for the Paper 1.21.4 server: a block display, which keeps its block.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.BlockDisplay;

public final class CraftBlockDisplay extends CraftDisplay implements BlockDisplay {

    private BlockData block;

    public CraftBlockDisplay(CraftWorld world, Location location) {
        super(world, location);
    }

    @Override
    public BlockData getBlock() {
        // Null until setBlock here, unlike Paper, where a new block display shows air.
        return block;
    }

    @Override
    public void setBlock(BlockData block) {
        this.block = block;
    }
}
