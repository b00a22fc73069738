// Stand-in for the Paper 1.21.4 API: a display entity that shows a block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {

    BlockData getBlock();

    void setBlock(BlockData block);
}
