package com.dortafen.moparticles.api;

import com.dortafen.moparticles.MoParticlesPlugin;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Location;

/**
 * Public API surface other plugins use to programmatically play particle
 * effects. Obtain an instance via {@link #get()} after MoParticles has
 * finished enabling.
 *
 * <pre>{@code
 * if (Bukkit.getPluginManager().isPluginEnabled("MoParticles")) {
 *     UUID id = MoParticleAPI.get().play("moparticles:power_pulse",
 *         player.getLocation(), 64);
 * }
 * }</pre>
 */
public final class MoParticleAPI {
    /**
     * Set only by init; until then get() throws rather than returning null.
     */
    private static MoParticleAPI instance;

    private final MoParticlesPlugin plugin;

    MoParticleAPI(MoParticlesPlugin plugin) { this.plugin = plugin; }

    public static void init(MoParticlesPlugin plugin) {
        instance = new MoParticleAPI(plugin);
    }

    /**
     * Throws IllegalStateException when init has not run, so callers should check the plugin is
     * enabled first.
     */
    public static MoParticleAPI get() {
        if (instance == null) throw new IllegalStateException("MoParticles is not enabled");
        return instance;
    }

    public boolean isEnabled() { return plugin.isEnabled(); }

    /**
     * Returns a new sorted list, so callers may change it without touching the loaded effects.
     */
    public List<String> listEffects() {
        return plugin.getParticles().keySet().stream().sorted().collect(Collectors.toList());
    }

    public boolean hasEffect(String id) {
        return plugin.getParticles().containsKey(id);
    }

    /**
     * Play an effect at a location for the players within {@code radius}
     * blocks.
     */
    public UUID play(String id, Location where, double radius) {
        // Hands back whatever the animation player returns, which the command code treats as null
        // for an unknown id.
        return plugin.getAnimationPlayer().play(id, where, radius);
    }

    public void stop(UUID animationId) {
        plugin.getAnimationPlayer().stopAnimation(animationId);
    }

    public void stopAll() {
        plugin.getAnimationPlayer().stopAll();
    }

    /**
     * Only builds the path; the file need not exist yet.
     */
    public File getResourcePackFile() {
        return new File(plugin.getDataFolder(), "generated/resourcepack.zip");
    }
}
