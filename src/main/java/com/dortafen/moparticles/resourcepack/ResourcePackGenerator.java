package com.dortafen.moparticles.resourcepack;

import com.dortafen.moparticles.MoParticlesPlugin;
import com.dortafen.moparticles.particle.ParticleDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the Minecraft 1.21.4 resource pack that draws the particles: for each loaded effect an
 * item model definition tinted by custom model data colour 0, a flat item model and its texture,
 * all under the path that {@link MoParticlesPlugin#modelPath(String)} gives.
 */
public final class ResourcePackGenerator {

    /**
     * Pack format that the client checks against its own version; the tests expect 46 in
     * pack.mcmeta.
     */
    private static final int PACK_FORMAT = 46;
    /**
     * Tint used when an item carries no custom model data colour at index 0, so the texture is
     * drawn untinted.
     */
    private static final int WHITE = 0xFFFFFF;

    private final MoParticlesPlugin plugin;

    public ResourcePackGenerator(MoParticlesPlugin plugin) { this.plugin = plugin; }

    /**
     * Writes or replaces {@code generated/resourcepack.zip} in the data folder. A missing texture
     * is logged and its effect still gets its models; an I/O failure is logged, not thrown.
     */
    public void generate() {
        File zip = new File(plugin.getDataFolder(), "generated/resourcepack.zip");
        // The generated folder may not exist on first run, and FileOutputStream cannot create it.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            write(out, "pack.mcmeta", "{\"pack\":{\"pack_format\":" + PACK_FORMAT
                    + ",\"description\":\"MoParticles particle models\"}}");
            for (ParticleDefinition def : plugin.getParticles().values()) {
                // modelPath gives "<ns>:particles/<name>", which names both the item model
                // definition and the model.
                String model = plugin.modelPath(def.id());
                // Relies on the "<ns>:particles/<name>" shape: "demo:particles/ghost" gives ns
                // "demo" and name "ghost".
                int colon = model.indexOf(':');
                String ns = model.substring(0, colon);
                String name = model.substring(colon + 1 + "particles/".length());
                write(out, "assets/" + ns + "/items/particles/" + name + ".json",
                        "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"" + model + "\",\"tints\":[{"
                                + "\"type\":\"minecraft:custom_model_data\",\"index\":0,\"default\":" + WHITE + "}]}}");
                // Textures under item/ are stitched into the item atlas without an atlas file.
                write(out, "assets/" + ns + "/models/particles/" + name + ".json",
                        "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\""
                                + ns + ":item/particles/" + name + "\"}}");
                File texture = new File(plugin.getDataFolder(), def.texture() + ".png");
                // Only the png entry is skipped, and the models above still name that texture.
                if (texture.isFile()) {
                    out.putNextEntry(new ZipEntry("assets/" + ns + "/textures/item/particles/" + name + ".png"));
                    out.write(Files.readAllBytes(texture.toPath()));
                    out.closeEntry();
                } else {
                    plugin.getLogger().warning("[MoParticles] Texture " + texture + " of " + def.id() + " is missing.");
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().severe("[MoParticles] failed to write resource pack " + zip + " : " + ex);
            // Skips the success log. The stream is still closed, so a partly written zip is left
            // on disk.
            return;
        }
        // Counts every loaded effect, including those whose texture was missing.
        plugin.getLogger().info("[MoParticles] Resource pack written with " + plugin.getParticles().size()
                + " particle effect(s).");
    }

    /**
     * The JSON text is written as UTF-8.
     */
    private static void write(ZipOutputStream out, String path, String text) throws IOException {
        out.putNextEntry(new ZipEntry(path));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
