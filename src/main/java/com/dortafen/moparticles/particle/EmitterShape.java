/*
 * Selects a Bedrock emitter shape from a particle's components and spawns one particle from it.
 * parse checks the shape components in a fixed order: sphere, box, disc, point, custom, then
 * entity AABB. It keeps the first match's JSON, or falls back to a point with empty data. spawn
 * builds a per-particle scope holding age 0 and four random values and picks a position by shape.
 * It then computes a velocity from the shape's direction and the initial speed, and returns a
 * LiveParticle whose lifetime, colour and size are evaluated in that same scope.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Particle emitter shape integration.
 *
 * Supports common Bedrock emitter shapes and chooses a spawn position/direction in block-local
 * emitter space. The entity AABB shape has no entity bounds to use, so it spawns within a unit box
 * centered on the emitter.
 */
public final class EmitterShape
{
    public enum Kind { POINT, SPHERE, BOX, DISC, CUSTOM, ENTITY_AABB }

    public final Kind kind;
    /**
     * The raw component JSON is kept rather than pre-parsed, so Molang fields such as offset or
     * half_dimensions are evaluated again for each spawned particle.
     */
    public final JsonObject data;

    public EmitterShape(Kind kind, JsonObject data)
    {
        this.kind = kind;
        this.data = data;
    }

    public static EmitterShape parse(JsonObject components, MolangEngine molang)
    {
        if (components.has("minecraft:emitter_shape_sphere"))
            return new EmitterShape(Kind.SPHERE, components.getAsJsonObject("minecraft:emitter_shape_sphere"));
        if (components.has("minecraft:emitter_shape_box"))
            return new EmitterShape(Kind.BOX, components.getAsJsonObject("minecraft:emitter_shape_box"));
        if (components.has("minecraft:emitter_shape_disc"))
            return new EmitterShape(Kind.DISC, components.getAsJsonObject("minecraft:emitter_shape_disc"));
        if (components.has("minecraft:emitter_shape_point"))
            return new EmitterShape(Kind.POINT, components.getAsJsonObject("minecraft:emitter_shape_point"));
        if (components.has("minecraft:emitter_shape_custom"))
            return new EmitterShape(Kind.CUSTOM, components.getAsJsonObject("minecraft:emitter_shape_custom"));
        if (components.has("minecraft:emitter_shape_entity_aabb"))
            return new EmitterShape(Kind.ENTITY_AABB, components.getAsJsonObject("minecraft:emitter_shape_entity_aabb"));
        return new EmitterShape(Kind.POINT, new JsonObject());
    }

    public ParticleSimulator.LiveParticle spawn(MolangEngine.Scope scope, ParticleInitialSpeed initialSpeed, ParticleLifetime lifetime, ParticleMotion motion, ParticleAppearance appearance, MolangEngine molang, int id)
    {
        double x = 0, y = 0, z = 0, vx = 0, vy = 0, vz = 0;
        double r1 = Math.random(), r2 = Math.random(), r3 = Math.random(), r4 = Math.random();
        // A null scope gets a fresh one; otherwise the per-particle values below are written into
        // scope.copy() rather than into the caller's scope.
        MolangEngine.Scope spawnScope = scope == null ? new MolangEngine.Scope() : scope.copy();
        spawnScope.query.put("particle_age", 0.0D);
        spawnScope.query.put("particle_random_1", r1);
        spawnScope.query.put("particle_random_2", r2);
        spawnScope.query.put("particle_random_3", r3);
        spawnScope.query.put("particle_random_4", r4);
        // The same age and random values are also stored under the variable map in two spellings,
        // so expressions using any of these names see identical numbers.
        spawnScope.variable.put("ParticleAge", 0.0D);
        spawnScope.variable.put("ParticleRandom1", r1);
        spawnScope.variable.put("ParticleRandom2", r2);
        spawnScope.variable.put("ParticleRandom3", r3);
        spawnScope.variable.put("ParticleRandom4", r4);
        spawnScope.variable.put("particle_age", 0.0D);
        spawnScope.variable.put("particle_random_1", r1);
        spawnScope.variable.put("particle_random_2", r2);
        spawnScope.variable.put("particle_random_3", r3);
        spawnScope.variable.put("particle_random_4", r4);

        switch (kind)
        {
            case POINT ->
            {
                // Without an offset the point shape spawns at the emitter origin.
                if (data.has("offset"))
                {
                    List<Double> off = ParticleParser.optVector(data, "offset", 0, 0, 0, spawnScope, molang);
                    x = off.get(0);
                    y = off.get(1);
                    z = off.get(2);
                }
            }
            case SPHERE ->
            {
                // The radius is read as a plain number, not Molang, and points lie on the surface
                // only. A uniform height u with a uniform angle gives equal density per surface
                // area; u = 0 lands on the equator.
                double radius = ParticleParser.optDouble(data, "radius", 0.5D);

                // Uniform point on the sphere surface.
                double u = Math.random() * 2 - 1;
                double theta = Math.random() * Math.PI * 2;
                double sx = Math.sqrt(1 - u * u) * Math.cos(theta);
                double sy = u;
                double sz = Math.sqrt(1 - u * u) * Math.sin(theta);
                x = sx * radius;
                y = sy * radius;
                z = sz * radius;
            }
            case BOX ->
            {
                // Uniform point inside the box given by its half dimensions.
                JsonArray h = data.has("half_dimensions") ? data.getAsJsonArray("half_dimensions") : null;
                // half_dimensions must be a three-entry array, or the particle stays at the
                // origin; each axis is drawn independently, so half (1, 0.5, 2) spans x in [-1,
                // 1], y in [-0.5, 0.5] and z in [-2, 2].
                if (h != null && h.size() == 3)
                {
                    // Entries may be numbers or Molang expressions.
                    List<Double> half = ParticleParser.optVector(data, "half_dimensions", 0, 0, 0, spawnScope, molang);
                    x = (Math.random() * 2 - 1) * half.get(0);
                    y = (Math.random() * 2 - 1) * half.get(1);
                    z = (Math.random() * 2 - 1) * half.get(2);
                }
            }
            case DISC ->
            {
                double r = ParticleParser.optDouble(data, "radius", 0.5D);
                // Only the circle edge at radius r is used, in the XZ plane unless plane_normal
                // tilts it.
                double theta = Math.random() * Math.PI * 2;
                x = Math.cos(theta) * r;
                z = Math.sin(theta) * r;
                JsonArray n = data.has("plane_normal") ? data.getAsJsonArray("plane_normal") : null;
                if (n != null && n.size() == 3)
                {
                    // The circle is rotated from the XZ plane, whose normal is (0, 1, 0), onto the
                    // plane of the given normal; a zero or downward normal leaves it where it is.
                    List<Double> nv = ParticleParser.optVector(data, "plane_normal", 0, 1, 0, spawnScope, molang);
                    double len = Math.sqrt(nv.get(0) * nv.get(0) + nv.get(1) * nv.get(1) + nv.get(2) * nv.get(2));
                    // c is the cosine of the angle between straight up and the normal, and (kx, 0,
                    // kz) is up crossed with the unit normal. A zero normal makes these NaN, which
                    // fails the check below.
                    double c = nv.get(1) / len, kx = nv.get(2) / len, kz = -nv.get(0) / len;
                    if (len > 0 && c > -1)
                    {
                        // This is Rodrigues' rotation for a point with y = 0. Example: normal (1,
                        // 0, 0) gives c = 0, kx = 0, kz = -1, so the point (r, 0, 0) moves to (0,
                        // -r, 0), which lies in the plane facing x.
                        double f = (kx * x + kz * z) / (1 + c);
                        y = kz * x - kx * z;
                        x = x * c + kx * f;
                        z = z * c + kz * f;
                    }
                }
            }
            case CUSTOM ->
            {
                // For the custom shape, offset and direction are only read when given as JSON
                // arrays.
                if (data.has("offset") && data.get("offset").isJsonArray())
                {
                    List<Double> off = ParticleParser.optVector(data, "offset", 0, 0, 0, spawnScope, molang);
                    x = off.get(0);
                    y = off.get(1);
                    z = off.get(2);
                }
                if (data.has("direction") && data.get("direction").isJsonArray())
                {
                    List<Double> dir = ParticleParser.optVector(data, "direction", 0, 0, 0, spawnScope, molang);
                    vx = dir.get(0);
                    vy = dir.get(1);
                    vz = dir.get(2);
                }
            }
            case ENTITY_AABB ->
            {
                // No entity bounds available; spawn within a unit box around the emitter.
                x = (Math.random() * 2 - 1) * 0.5D;
                y = (Math.random() * 2 - 1) * 0.5D;
                z = (Math.random() * 2 - 1) * 0.5D;
            }
        }

        List<Double> speed = initialSpeed.eval(spawnScope, molang);
        // For every kind, velocity comes from the shape's direction, default (0, 1, 0), without
        // normalising. Each component is multiplied by the matching speed component, so direction
        // (0, 2, 0) with speed (3, 3, 3) gives vy = 6.
        List<Double> dir = ParticleParser.optVector(data, "direction", 0, 1, 0, spawnScope, molang);
        vx = dir.get(0) * speed.get(0);
        vy = dir.get(1) * speed.get(1);
        vz = dir.get(2) * speed.get(2);

        // Lifetime, colour and size use the spawn scope, so they can depend on the particle's
        // random values.
        double life = lifetime.eval(spawnScope, molang);
        ParticleSimulator.LiveParticle p = new ParticleSimulator.LiveParticle(id, x, y, z, vx, vy, vz, life, r1, r2, r3, r4);
        p.colour = appearance.evalColour(spawnScope, molang);
        // Each size is floored at 0.01, so an expression giving 0 or -1 yields 0.01.
        p.sizeX = (float) Math.max(0.01D, appearance.evalSizeX(spawnScope, molang));
        p.sizeY = (float) Math.max(0.01D, appearance.evalSizeY(spawnScope, molang));
        return p;
    }
}
