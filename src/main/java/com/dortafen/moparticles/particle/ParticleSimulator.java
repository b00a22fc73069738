/*
 * Bakes a particle effect into per-tick frames by simulating its emitter at a fixed 20 fps. bake
 * reads the emitter lifetime and spawn-rate components from the JSON, builds the shape, speed,
 * motion, appearance and lifetime helpers, and then loops over frames. Each frame spawns
 * particles, steps the live ones, and records a snapshot of the survivors. emitterVariables are
 * filled once by runEmitterInitialization and copied into every scope that baseScope builds.
 * LiveParticle.step calls back into baseScope and applyCurves and reads out.duration, so bake sets
 * out.duration before the loop starts.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Material;

/**
 * Simulates a particle emitter over its lifetime and produces a {@link ParticleDefinition} with
 * one {@link ParticleDefinition.BakedFrame} per tick.
 *
 * <h3>Design notes</h3>
 * <ul>
 *   <li>A fixed rate of 20 frames per second is used.</li>
 *   <li>After the emitter stops, baking continues until no live particles remain, capped at
 *       10 extra seconds.</li>
 * </ul>
 */
public final class ParticleSimulator {

    private final MolangEngine molang;
    private final Map<String, Curve> curves;
    private final JsonObject components;
    /**
     * Package-visible so LiveParticle.step can read out.duration through the simulator it is
     * given.
     */
    final ParticleDefinition.Builder out;

    /** Run-time RNG for emitter_random_*. */
    private final Random rng = new Random();

    /**
     * Persistent emitter-scoped variables. Filled by {@code emitter_initialization}.
     */
    private final Map<String, Double> emitterVariables = new HashMap<>();

    public ParticleSimulator(
            MolangEngine molang,
            Map<String, Curve> curves,
            JsonObject components,
            ParticleDefinition.Builder out) {
        this.molang = molang;
        this.curves = curves;
        this.components = components;
        this.out = out;
    }

    /** Run the full simulation. Populates {@code out.frames}, {@code out.totalFrames} and {@code out.duration}. */
    public void bake() {
        // Runs first so the initialised emitter variables are present in every scope built
        // afterwards, including the age-0 scopes used to evaluate the rate components below.
        runEmitterInitialization();

        // The once and looping components both read active_time, with 2 seconds as the fallback;
        // the expression variant and a missing lifetime component both end up at 2 seconds.
        double emitterLifetime = 2.0;
        if (components.has("minecraft:emitter_lifetime_once")) {
            JsonObject cmp = components.getAsJsonObject("minecraft:emitter_lifetime_once");
            emitterLifetime = ParticleParser.optDouble(cmp, "active_time", emitterLifetime);
        } else if (components.has("minecraft:emitter_lifetime_looping")) {
            JsonObject cmp = components.getAsJsonObject("minecraft:emitter_lifetime_looping");
            emitterLifetime = ParticleParser.optDouble(cmp, "active_time", emitterLifetime);
        } else if (components.has("minecraft:emitter_lifetime_expression")) {
            emitterLifetime = 2.0;
        }

        // A steady rate spawns continuously, and an instant rate spawns one burst. A manual rate
        // sets neither, so nothing spawns. With no rate component at all, a single particle is
        // spawned instantly.
        double spawnRate = 0;
        int maxParticles = 200;
        boolean instant = false;
        int instantNum = 0;
        if (components.has("minecraft:emitter_rate_steady")) {
            JsonObject cmp = components.getAsJsonObject("minecraft:emitter_rate_steady");
            spawnRate = optMolangDouble(cmp, "spawn_rate", 0, molang, baseScope(0, emitterLifetime, null, null));
            maxParticles = ParticleParser.optInt(cmp, "max_particles", 200);
        } else if (components.has("minecraft:emitter_rate_instant")) {
            JsonObject cmp = components.getAsJsonObject("minecraft:emitter_rate_instant");
            instant = true;
            // The cast truncates toward zero, so an expression giving 3.7 spawns 3 particles.
            instantNum = (int) optMolangDouble(cmp, "num_particles", 0, molang, baseScope(0, emitterLifetime, null, null));
        } else if (!components.has("minecraft:emitter_rate_manual")) {
            instant = true;
            instantNum = 1;
        }

        EmitterShape shape = EmitterShape.parse(components, molang);
        ParticleInitialSpeed initialSpeed = ParticleInitialSpeed.parse(components, molang);
        ParticleMotion motion = ParticleMotion.parse(components, molang);
        ParticleAppearance appearance = ParticleAppearance.parse(components, molang);
        ParticleLifetime lifetime = ParticleLifetime.parse(components, molang);

        double fps = 20.0;
        // The 0.05-second floor is one frame at 20 fps, so a zero or negative active_time still
        // yields a positive duration.
        double totalSeconds = Math.max(0.05, emitterLifetime);
        out.duration = totalSeconds;
        out.fps = fps;
        appearance.resolveJavaParticles(out);

        List<LiveParticle> live = new ArrayList<>();
        int nextParticleId = 0;
        double spawnAccumulator = 0;
        // The loop can run 10 seconds past the emitter lifetime. For a 2-second lifetime this is
        // ceil(12 * 20) = 240, and because the loop is inclusive, frames 0 to 240 give at most 241
        // frames.
        int maxFramesHard = (int) Math.ceil((totalSeconds + 10) * fps);
        for (int frame = 0; frame <= maxFramesHard; frame++) {
            double t = frame / fps;
            // The epsilon keeps the frame landing exactly on the lifetime active despite rounding,
            // so with a 2-second lifetime frame 40 (t = 2.0) still spawns.
            boolean emitterActive = t <= totalSeconds + 1e-9;

            MolangEngine.Scope emitterScope = baseScope(t, totalSeconds, null, null);
            applyCurves(emitterScope);

            if (emitterActive) {
                // The instant burst happens only on frame 0; later frames never spawn for an
                // instant emitter.
                if (instant && frame == 0) {
                    for (int i = 0; i < instantNum; i++) {
                        LiveParticle p = shape.spawn(emitterScope, initialSpeed, lifetime, motion, appearance, molang, nextParticleId++);
                        if (p != null) {
                            live.add(p);
                        }
                    }
                } else if (spawnRate > 0) {
                    // The steady rate is re-evaluated every frame with the current emitter scope.
                    // A non-positive result falls back to the age-0 rate. This branch is reached
                    // only when the age-0 rate was positive.
                    double sr = components.has("minecraft:emitter_rate_steady")
                            ? optMolangDouble(components.getAsJsonObject("minecraft:emitter_rate_steady"), "spawn_rate", spawnRate, molang, emitterScope)
                            : spawnRate;
                    if (sr <= 0) {
                        sr = spawnRate;
                    }
                    // Fractional spawns carry over between frames. For example, at 30 per second
                    // each frame adds 1.5: frame 0 spawns 1 and keeps 0.5, and frame 1 reaches 2.0
                    // and spawns 2.
                    spawnAccumulator += sr / fps;
                    int spawnCount = (int) Math.floor(spawnAccumulator);
                    spawnAccumulator -= spawnCount;
                    // The count is already subtracted from the accumulator, so spawns blocked by
                    // max_particles are dropped rather than deferred.
                    for (int i = 0; i < spawnCount && live.size() < maxParticles; i++) {
                        LiveParticle p = shape.spawn(emitterScope, initialSpeed, lifetime, motion, appearance, molang, nextParticleId++);
                        if (p != null) {
                            live.add(p);
                        }
                    }
                }
            }

            // Particles spawned this frame are stepped in the same frame, so their first snapshot
            // already has an age of one tick.
            List<LiveParticle> next = new ArrayList<>();
            for (LiveParticle p : live) {
                if (p.step(t, fps, motion, appearance, molang, this)) {
                    next.add(p);
                }
            }
            live = next;

            List<ParticleDefinition.BakedParticle> snap = new ArrayList<>(live.size());
            for (LiveParticle p : live) {
                snap.add(p.snapshot());
            }
            out.frames.add(new ParticleDefinition.BakedFrame(t, snap));

            // The break comes after the frame is recorded, so a run that ends this way finishes
            // with one empty frame.
            if (!emitterActive && live.isEmpty()) {
                break;
            }
        }
        out.totalFrames = out.frames.size();
        if (!out.frames.isEmpty()) {
            // The duration becomes the time of the last recorded frame. For example, a 2-second
            // emitter whose last particle dies at 3.5 s reports 3.5, and the hard cap gives
            // totalSeconds + 10.
            out.duration = out.frames.get(out.frames.size() - 1).time;
        }
    }

    /**
     * Evaluates creation_expression once in a scope seeded with the current emitter variables.
     * Every variable the scope then holds replaces emitterVariables. It does nothing when the
     * component is absent, is not an object, or has no non-blank expression.
     */
    private void runEmitterInitialization() {
        if (!components.has("minecraft:emitter_initialization")
                || !components.get("minecraft:emitter_initialization").isJsonObject()) {
            return;
        }
        JsonObject init = components.getAsJsonObject("minecraft:emitter_initialization");
        String expr = ParticleParser.optString(init, "creation_expression", null);
        if (expr == null || expr.isBlank()) {
            return;
        }
        MolangEngine.Scope scope = new MolangEngine.Scope();
        scope.variable.putAll(emitterVariables);
        molang.eval(expr, scope);
        emitterVariables.clear();
        emitterVariables.putAll(scope.variable);
    }

    /**
     * Numbers are returned directly, and numeric strings are parsed. Any other string is evaluated
     * as Molang in the given scope. Missing, null, array and object values return def.
     */
    private static double optMolangDouble(JsonObject o, String key, double def, MolangEngine molang, MolangEngine.Scope scope) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return def;
        }
        JsonElement element = o.get(key);
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        }
        if (element.isJsonPrimitive()) {
            try {
                return Double.parseDouble(element.getAsString());
            } catch (Exception ignored) {
                // Reached only when the string is not a plain number, so it is treated as a Molang
                // expression.
                return molang.eval(element.getAsString(), scope).value;
            }
        }
        return def;
    }

    /** Build a fresh scope for a given simulation snapshot. */
    public MolangEngine.Scope baseScope(double emitterAge, double emitterLifetime,
                                        LiveParticle p, Double particleAge) {
        MolangEngine.Scope s = new MolangEngine.Scope();
        // Emitter variables are copied first, so the built-in names written below overwrite any
        // initialised variable with the same name.
        s.variable.putAll(emitterVariables);
        s.query.put("anim_time", emitterAge);
        s.query.put("emitter_age", emitterAge);
        s.query.put("emitter_lifetime", emitterLifetime);
        s.query.put("emitter_random_1", rng.nextDouble());
        s.query.put("emitter_random_2", rng.nextDouble());
        s.query.put("emitter_random_3", rng.nextDouble());
        s.query.put("emitter_random_4", rng.nextDouble());
        // The same values are exposed both as query entries and as variable entries, so
        // expressions using either namespace see them.
        s.variable.put("anim_time", emitterAge);
        s.variable.put("emitter_age", emitterAge);
        s.variable.put("emitter_lifetime", emitterLifetime);
        s.variable.put("emitter_random_1", s.query.get("emitter_random_1"));
        s.variable.put("emitter_random_2", s.query.get("emitter_random_2"));
        s.variable.put("emitter_random_3", s.query.get("emitter_random_3"));
        s.variable.put("emitter_random_4", s.query.get("emitter_random_4"));
        if (p != null) {
            s.query.put("particle_age", particleAge == null ? 0.0 : particleAge.doubleValue());
            s.query.put("particle_lifetime", p.maxLifetime);
            s.query.put("particle_random_1", p.random1);
            s.query.put("particle_random_2", p.random2);
            s.query.put("particle_random_3", p.random3);
            s.query.put("particle_random_4", p.random4);
            // Particle values are written under both the ParticleAge-style names and the
            // particle_age-style names.
            s.variable.put("ParticleAge", s.query.get("particle_age"));
            s.variable.put("ParticleLifetime", s.query.get("particle_lifetime"));
            s.variable.put("ParticleRandom1", s.query.get("particle_random_1"));
            s.variable.put("ParticleRandom2", s.query.get("particle_random_2"));
            s.variable.put("ParticleRandom3", s.query.get("particle_random_3"));
            s.variable.put("ParticleRandom4", s.query.get("particle_random_4"));
            s.variable.put("particle_age", s.query.get("particle_age"));
            s.variable.put("particle_lifetime", s.query.get("particle_lifetime"));
            s.variable.put("particle_random_1", s.query.get("particle_random_1"));
            s.variable.put("particle_random_2", s.query.get("particle_random_2"));
            s.variable.put("particle_random_3", s.query.get("particle_random_3"));
            s.variable.put("particle_random_4", s.query.get("particle_random_4"));
        }
        return s;
    }

    /** Evaluate active curves with the given scope and inject them as variables. */
    public void applyCurves(MolangEngine.Scope scope) {
        // Each curve is evaluated against the scope, and its result is stored under the full key
        // and under the key with a leading "variable." removed. For example, "variable.size" sets
        // both "size" and "variable.size".
        for (Map.Entry<String, Curve> e : curves.entrySet()) {
            Curve c = e.getValue();
            double v = c.evaluate(scope);
            String key = e.getKey();
            String normalized = key.startsWith("variable.") ? key.substring("variable.".length()) : key;
            scope.variable.put(normalized, v);
            scope.variable.put(key, v);
        }
    }

    /** Live particle state tracked during bake. */
    public static final class LiveParticle {
        /**
         * Position, velocity and rotation start from the constructor arguments or zero. Colour and
         * size start at white and 0.1 until appearance.apply changes them.
         */
        public final int id;
        public final double maxLifetime;
        public double age;
        public double x, y, z;
        public double vx, vy, vz;
        public double rotation;
        public double rotationRate;
        public Color colour = Color.WHITE;
        public float sizeX = 0.1f;
        public float sizeY = 0.1f;
        public final double random1, random2, random3, random4;

        public LiveParticle(int id, double x, double y, double z,
                             double vx, double vy, double vz,
                             double maxLifetime,
                             double random1, double random2, double random3, double random4) {
            this.id = id;
            this.x = x; this.y = y; this.z = z;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.maxLifetime = maxLifetime;
            this.random1 = random1;
            this.random2 = random2;
            this.random3 = random3;
            this.random4 = random4;
        }

        /**
         * Advance one tick. Returns {@code false} if the particle expires this tick.
         */
        public boolean step(double t, double fps, ParticleMotion motion,
                             ParticleAppearance appearance, MolangEngine molang,
                             ParticleSimulator sim) {
            // Age advances before the expiry check. A particle whose lifetime is one tick (0.05 s)
            // therefore expires on its first step and is never snapshotted.
            double dt = 1.0 / fps;
            age += dt;
            if (age >= maxLifetime) {
                return false;
            }
            // Here emitter_lifetime is out.duration, which during bake equals the clamped emitter
            // lifetime.
            MolangEngine.Scope s = sim.baseScope(t, sim.out.duration, this, age);
            sim.applyCurves(s);

            double[] accel = motion.acceleration(s, molang);
            double[] drag = motion.drag(s);

            // Acceleration updates velocity first, then drag scales it, and the position uses the
            // updated velocity. With drag 2 and dt 0.05, velocity is multiplied by 0.9 each tick.
            vx += accel[0] * dt;
            vy += accel[1] * dt;
            vz += accel[2] * dt;

            // Only the first drag component is used, for all three axes.
            double dragF = drag[0];
            vx *= (1 - dragF * dt);
            vy *= (1 - dragF * dt);
            vz *= (1 - dragF * dt);

            x += vx * dt;
            y += vy * dt;
            z += vz * dt;

            // Appearance runs after movement with the same scope, updating fields such as colour
            // and size that snapshot then copies.
            appearance.apply(this, s, molang, t);
            return true;
        }

        /**
         * Copies the current id, position, velocity, colour and size. The remaining arguments are
         * the same constants for every particle.
         */
        public ParticleDefinition.BakedParticle snapshot() {
            return new ParticleDefinition.BakedParticle(
                    this.id, x, y, z, vx, vy, vz,
                    this.colour, this.sizeX, this.sizeY,
                    0, 0, 1, 1,
                    false,
                    false,
                    false, Material.STONE, null
            );
        }
    }
}
