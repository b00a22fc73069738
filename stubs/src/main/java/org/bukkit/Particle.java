// Stand-in for the Paper 1.21.4 API: the particle types that MoParticles names.
package org.bukkit;

public enum Particle {
    DUST,
    ENTITY_EFFECT,
    EFFECT
}
