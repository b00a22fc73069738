/*
 * Runs the plugin's lifecycle and owns the shared map from effect id to parsed particle
 * definition. On enable it creates the Molang engine, makes the data folders, copies the bundled
 * particle files and textures that are absent, and parses the particles folder into the map. Only
 * then does it build the resource pack generator, animation player, API and command. The map is
 * cleared and refilled in place by reloadParticles, so callers holding it from getParticles see
 * the new contents. The resolve and model methods turn loose user input into a stored id and
 * derive item-model data from it.
 */
package com.dortafen.moparticles;

import com.dortafen.moparticles.animation.AnimationPlayer;
import com.dortafen.moparticles.api.MoParticleAPI;
import com.dortafen.moparticles.command.MoParticlesCommand;
import com.dortafen.moparticles.molang.MolangEngine;
import com.dortafen.moparticles.particle.ParticleDefinition;
import com.dortafen.moparticles.particle.ParticleParser;
import com.dortafen.moparticles.resourcepack.ResourcePackGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public final class MoParticlesPlugin extends JavaPlugin {

    public static final String NAMESPACE = "moparticles";

    /**
     * Set in onLoad, before onEnable, so get() and isDebugMode work from then on.
     */
    private static MoParticlesPlugin instance;

    /**
     * Keys are effect ids as the parser produces them, normally namespace:name.
     */
    private final Map<String, ParticleDefinition> particles = new HashMap<>();

    private MolangEngine molang;
    private AnimationPlayer player;
    private ResourcePackGenerator resourcePack;
    private MoParticlesCommand command;

    public static MoParticlesPlugin get() {
        return instance;
    }

    @Override
    public void onLoad() {
        instance = this;
    }

    @Override
    public void onEnable() {
        molang = new MolangEngine();

        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        File particlesDir = new File(getDataFolder(), "particles");
        if (!particlesDir.exists()) particlesDir.mkdirs();
        saveBundledParticleIfMissing("rainbow.json");
        saveBundledParticleIfMissing("fire.json");
        saveBundledParticleIfMissing("loading.json");
        File texturesDir = new File(getDataFolder(), "textures/particle");
        if (!texturesDir.exists()) texturesDir.mkdirs();
        saveBundledTextureIfMissing("circle.png");
        saveBundledTextureIfMissing("cube.png");

        // The parser needs the Molang engine, so the engine is created first in onEnable.
        ParticleParser parser = new ParticleParser(molang);
        int loaded = parser.parseDirectory(particlesDir, particles);

        getLogger().info("[MoParticles] Loaded " + loaded + " particle effect(s).");

        resourcePack = new ResourcePackGenerator(this);
        resourcePack.generate();

        player = new AnimationPlayer(this);

        MoParticleAPI.init(this);
        command = new MoParticlesCommand(this);
        command.register();

        getLogger().info("MoParticles v" + getPluginMeta().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that stopped before these fields were set.
        if (player != null) player.shutdown();
        if (command != null) command.unregister();
    }

    public Map<String, ParticleDefinition> getParticles() { return particles; }

    /**
     * Tries four steps in order: the exact trimmed input; the name after any colon under the
     * default namespace; a case-insensitive match on the full id; then any id ending in ":" plus
     * that name. For example "fire" or "other:fire" becomes "moparticles:fire" if that id is
     * loaded. The last step returns whichever matching key HashMap iteration reaches first. Null
     * or blank input gives null.
     */
    public String resolveEffectId(String input) {
        if (input == null) return null;
        String trimmed = input.trim();
        if (trimmed.isEmpty()) return null;

        // Check exact match first
        if (particles.containsKey(trimmed)) return trimmed;

        // Strip any namespace and retry under the default namespace
        String bare = trimmed;
        int colon = trimmed.indexOf(':');
        // A trailing colon, as in "abc:", leaves bare as the whole input.
        if (colon >= 0 && colon + 1 < trimmed.length()) {
            bare = trimmed.substring(colon + 1);
        }

        String defaulted = NAMESPACE + ":" + bare;
        if (particles.containsKey(defaulted)) return defaulted;

        for (String id : particles.keySet()) {
            if (id.equalsIgnoreCase(trimmed) || id.endsWith(":" + bare)) return id;
        }
        return null;
    }

    public String resolveEffectId(NamespacedKey key) {
        return key == null ? null : resolveEffectId(key.toString());
    }

    public ParticleDefinition resolveParticle(String input) {
        String id = resolveEffectId(input);
        return id == null ? null : particles.get(id);
    }

    public ParticleDefinition resolveParticle(NamespacedKey key) {
        String id = resolveEffectId(key);
        return id == null ? null : particles.get(id);
    }

    /** Numeric id derived from the effect id, used in CustomModelDataComponent. */
    public int modelNumericId(String effectId) {
        // Unresolved input is hashed as given, so an unknown id still gets a number.
        String resolved = resolveEffectId(effectId);
        if (resolved == null) resolved = effectId;
        CRC32 crc32 = new CRC32();
        crc32.update(resolved.getBytes(StandardCharsets.UTF_8));
        long value = crc32.getValue();
        // CRC32 yields 0 to 2^32-1; modulo 9,000,000 plus 1,000,000 keeps the result in
        // 1,000,000..9,999,999, which fits an int. Different ids can share a number.
        return 1_000_000 + (int) (value % 9_000_000L);
    }

    /** {@code namespace:particles/<path>} — used as the item_model key. Uses the effect's source namespace. */
    public String modelPath(String effectId) {
        // Example: "fire" resolving to "moparticles:fire" gives "moparticles:particles/fire"; an
        // unresolved id with no colon is placed under the default namespace.
        String resolved = resolveEffectId(effectId);
        if (resolved == null) resolved = effectId;
        int colon = resolved.indexOf(':');
        String namespace;
        String name;
        if (colon < 0) {
            namespace = NAMESPACE;
            name = resolved;
        } else {
            namespace = resolved.substring(0, colon);
            name = resolved.substring(colon + 1);
        }
        return namespace + ":particles/" + name;
    }

    public MolangEngine getMolang() { return molang; }

    public AnimationPlayer getAnimationPlayer() { return player; }

    public ResourcePackGenerator getResourcePack() { return resourcePack; }

    public static boolean isDebugMode() {
        // Re-reads the config on every call and is false before onLoad.
        return instance != null && instance.getConfig().getBoolean("debug", false);
    }

    private void saveBundledParticleIfMissing(String fileName) {
        File out = new File(new File(getDataFolder(), "particles"), fileName);
        // The existence check keeps user-edited files from being overwritten or re-saved.
        if (!out.exists()) saveResource("particles/" + fileName, false);
    }

    private void saveBundledTextureIfMissing(String fileName) {
        File out = new File(new File(getDataFolder(), "textures"), fileName);
        if (!out.exists()) saveResource("textures/" + fileName, false);
    }

    /**
     * Reuses the existing Molang engine; the resource pack is not regenerated here.
     */
    public void reloadParticles() {
        particles.clear();
        File particlesDir = new File(getDataFolder(), "particles");
        if (!particlesDir.exists()) particlesDir.mkdirs();
        ParticleParser parser = new ParticleParser(molang);
        int loaded = parser.parseDirectory(particlesDir, particles);
        getLogger().info("[MoParticles] Reloaded " + loaded + " particle effect(s).");
    }
}
