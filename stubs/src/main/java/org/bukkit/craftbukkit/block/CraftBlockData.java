// Stand-in for the Paper 1.21.4 server: block data that holds only the block's type.
package org.bukkit.craftbukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class CraftBlockData implements BlockData {

    private final Material material;

    public CraftBlockData(Material material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }
}
