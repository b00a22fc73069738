// Stand-in for the Paper 1.21.4 API: the state of a block, here only its type.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {

    Material getMaterial();
}
