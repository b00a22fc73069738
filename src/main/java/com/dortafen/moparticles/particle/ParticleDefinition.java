/*
 * Holds a baked particle effect: its identity, render settings, a list of frames that each list
 * particle snapshots at one time, the Java particle types to emit, and optional texture rows.
 * Builder is the mutable collector that other code fills in; for example,
 * ParticleAppearance.resolveJavaParticles writes its particle list and texture flag. The
 * constructor then takes the values field by field. The accessors return the very list objects
 * passed to the constructor.
 */
package com.dortafen.moparticles.particle;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.inventory.ItemStack;

/** Immutable particle definition used by the Java-safe runtime. */
public final class ParticleDefinition {

    private final String id;
    private final String namespace;
    private final String material;
    private final String texture;
    private final double bakedDuration;
    private final double bakedFps;
    private final int totalFrames;
    private final List<BakedFrame> frames;
    private final List<Particle> javaParticles;
    private final boolean hasCustomTexture;
    private final List<TextureRow> textureRows;

    /**
     * Lists are stored as given, so later changes made to them by the caller remain visible
     * through the accessors.
     */
    public ParticleDefinition(String id, String namespace, String material, String texture,
                              double bakedDuration, double bakedFps, int totalFrames,
                              List<BakedFrame> frames, List<Particle> javaParticles,
                              boolean hasCustomTexture, List<TextureRow> textureRows) {
        this.id = id;
        this.namespace = namespace;
        this.material = material;
        this.texture = texture;
        this.bakedDuration = bakedDuration;
        this.bakedFps = bakedFps;
        this.totalFrames = totalFrames;
        this.frames = frames;
        this.javaParticles = javaParticles;
        this.hasCustomTexture = hasCustomTexture;
        this.textureRows = textureRows;
    }

    public String id() { return id; }
    public String namespace() { return namespace; }
    public String material() { return material; }
    public String texture() { return texture; }
    public double duration() { return bakedDuration; }
    public double fps() { return bakedFps; }
    public int totalFrames() { return totalFrames; }
    public List<BakedFrame> frames() { return frames; }
    public List<Particle> javaParticles() { return javaParticles; }
    public boolean hasCustomTexture() { return hasCustomTexture; }
    public List<TextureRow> textureRows() { return textureRows; }

    /**
     * Public mutable fields with defaults: a duration of 2.0 at fps 20.0, and totalFrames 0 until
     * set.
     */
    public static final class Builder {
        public String id = "moparticles:unnamed";
        public String material = "particles_alpha";
        public String texture = "textures/particle/moparticles/atlas";
        public double duration = 2.0;
        public double fps = 20.0;
        public int totalFrames;
        public final List<BakedFrame> frames = new ArrayList<>();
        public final List<Particle> javaParticles = new ArrayList<>();
        public final List<TextureRow> textureRows = new ArrayList<>();
        public boolean hasCustomTexture;

        /**
         * Returns the text before the first colon of id, or "moparticles" when there is no colon;
         * "fx:spark" gives "fx", and the default id gives "moparticles".
         */
        public String namespace() {
            int colon = id.indexOf(':');
            return colon < 0 ? "moparticles" : id.substring(0, colon);
        }
    }

    /**
     * Snapshot of every baked particle at the given time of the effect.
     */
    public static final class BakedFrame {
        public final double time;
        public final List<BakedParticle> particles;

        public BakedFrame(double time, List<BakedParticle> particles) {
            this.time = time;
            this.particles = particles;
        }
    }

    /**
     * One particle in a frame; ParticleAppearance.snapshot passes the live particle's position
     * into dx, dy and dz, and the dust, block and item flags come with a block material and item
     * stack as their data.
     */
    public static final class BakedParticle {
        public final int id;
        public final double dx;
        public final double dy;
        public final double dz;
        public final double vx;
        public final double vy;
        public final double vz;
        public final Color colour;
        public final float scaleX;
        public final float scaleY;
        public final float scale;
        public final int textureRow;
        public final int textureColumn;
        public final int atlasWidth;
        public final int atlasHeight;
        public final boolean dust;
        public final boolean block;
        public final boolean item;
        public final Material blockMaterial;
        public final ItemStack itemStack;

        public BakedParticle(int id, double dx, double dy, double dz,
                             double vx, double vy, double vz,
                             Color colour, float scaleX, float scaleY,
                             int textureRow, int textureColumn,
                             int atlasWidth, int atlasHeight,
                             boolean dust, boolean block, boolean item,
                             Material blockMaterial, ItemStack itemStack) {
            this.id = id;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.colour = colour;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            // The uniform scale is the mean of both axes, so 0.2 and 0.4 give 0.3.
            this.scale = (scaleX + scaleY) * 0.5f;
            this.textureRow = textureRow;
            this.textureColumn = textureColumn;
            this.atlasWidth = atlasWidth;
            this.atlasHeight = atlasHeight;
            this.dust = dust;
            this.block = block;
            this.item = item;
            this.blockMaterial = blockMaterial;
            this.itemStack = itemStack;
        }
    }

    /**
     * Named pixel bytes together with the width and height they cover.
     */
    public static final class TextureRow {
        public final String name;
        public final int width;
        public final int height;
        public final byte[] rgba;

        public TextureRow(String name, int width, int height, byte[] rgba) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.rgba = rgba;
        }
    }
}
