// Stand-in for the Paper 1.21.4 API: the item and block types that MoParticles uses.
package org.bukkit;

public enum Material {
    PAPER,
    STONE
}
