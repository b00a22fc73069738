/*
 * Checks how effects are baked into frames, read back from the ParticleDefinition that
 * ParticleParser builds. The tests cover frame count and duration, how instant and steady rates
 * spawn, where box and disc shapes put particles, and how speed, acceleration, curves and emitter
 * variables move and size particles. bake wraps a components object into a particle_effect named
 * demo:x, and counts turns each frame into its number of live particles. The expected numbers fit
 * a step of 0.05 seconds (20 frames a second), where frame 0 already holds one step of age and
 * motion.
 */
package com.dortafen.moparticles.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class ParticleSimulatorTest {

    /** Bakes an effect with these components, as the parser does. */
    private static ParticleDefinition bake(String components) {
        // A new MolangEngine for each bake keeps one effect's variables from reaching the next.
        return new ParticleParser(new MolangEngine()).parse(JsonParser.parseString(
                "{\"particle_effect\": {\"description\": {\"identifier\": \"demo:x\"}, \"components\": " + components + "}}")
                .getAsJsonObject());
    }

    private static List<Integer> counts(ParticleDefinition def) {
        return def.frames().stream().map(frame -> frame.particles.size()).toList();
    }

    @Test
    void instantRateSpawnsOnceAndBakingEndsOnTheFirstEmptyFrameAfterTheEmitter() {
        ParticleDefinition def = bake("{\"minecraft:emitter_rate_instant\": {\"num_particles\": 5},"
                + " \"minecraft:emitter_lifetime_once\": {\"active_time\": 0.5},"
                + " \"minecraft:particle_lifetime_expression\": {\"max_lifetime\": 1}}");

        List<Integer> counts = counts(def);
        // Frames come every 0.05 s, so the last one, frame 19, is at 19 × 0.05 = 0.95 s.
        assertEquals(20, def.totalFrames());
        assertEquals(0.95, def.duration(), 1e-9);
        // Frame i holds particles aged (i + 1) × 0.05 s. The five particles live through frame 18
        // and reach their one-second lifetime at frame 19, the first empty frame, which ends the
        // bake.
        assertTrue(counts.subList(0, 19).stream().allMatch(n -> n == 5), counts::toString);
        assertEquals(0, counts.get(19));
    }

    @Test
    void steadyRateCarriesFractionsAndMaxParticlesCapsTheLiveOnes() {
        String longLived = ", \"minecraft:emitter_lifetime_once\": {\"active_time\": 0.5},"
                + " \"minecraft:particle_lifetime_expression\": {\"max_lifetime\": 5}}";

        // A rate of 30 a second is 1.5 a frame, and the fractions carry over, so frame i holds
        // floor(1.5 × (i + 1)) particles: 1, 3, 4, 6, 7.
        assertEquals(List.of(1, 3, 4, 6, 7), counts(bake("{\"minecraft:emitter_rate_steady\": {\"spawn_rate\": 30,"
                + " \"max_particles\": 100}" + longLived)).subList(0, 5));
        // At one particle a frame, max_particles 3 holds the live count at 3 once reached, even
        // though none has died yet.
        assertEquals(List.of(1, 2, 3, 3, 3), counts(bake("{\"minecraft:emitter_rate_steady\": {\"spawn_rate\": 20,"
                + " \"max_particles\": 3}" + longLived)).subList(0, 5));
    }

    @Test
    void ratesReadTheVariablesOfTheCreationExpression() {
        String init = "{\"minecraft:emitter_initialization\": {\"creation_expression\": \"variable.n = 4;\"},"
                + " \"minecraft:emitter_lifetime_once\": {\"active_time\": 0.5},"
                + " \"minecraft:particle_lifetime_expression\": {\"max_lifetime\": 5}, ";

        // num_particles reads variable.n as set by creation_expression, so 4 particles spawn at
        // once.
        assertEquals(4, counts(bake(init + "\"minecraft:emitter_rate_instant\": {\"num_particles\": \"variable.n\"}}")).get(0));
        // variable.n * 10 is 40 a second, which is 2 a frame, giving 2, 4, 6.
        assertEquals(List.of(2, 4, 6), counts(bake(init + "\"minecraft:emitter_rate_steady\": {\"spawn_rate\": \"variable.n * 10\"}}"))
                .subList(0, 3));
    }

    @Test
    void boxAndDiscShapesPlaceParticlesInsideTheBoxAndOnTheRing() {
        String burst = "{\"minecraft:emitter_rate_instant\": {\"num_particles\": 20}, ";
        // half_dimensions items accept Molang too: math.abs(-0.5) gives a box reaching 0.5 each
        // side along x and flat in y and z.
        for (var p : bake(burst + "\"minecraft:emitter_shape_box\": {\"half_dimensions\": [\"math.abs(-0.5)\", 0, 0]}}")
                .frames().get(0).particles) {
            assertTrue(Math.abs(p.dx) <= 0.5 && p.dy == 0 && p.dz == 0, p.dx + " " + p.dy + " " + p.dz);
        }
        // A disc whose normal points along y puts every particle on the ring of radius 1 in the
        // x–z plane, not inside it.
        for (var p : bake(burst + "\"minecraft:emitter_shape_disc\": {\"radius\": 1, \"plane_normal\": [0, 1, 0]}}")
                .frames().get(0).particles) {
            assertEquals(1, Math.hypot(p.dx, p.dz), 1e-6);
            assertEquals(0, p.dy, 1e-9);
        }
        // Turning the normal to x moves the ring into the y–z plane.
        for (var p : bake(burst + "\"minecraft:emitter_shape_disc\": {\"radius\": 1, \"plane_normal\": [1, 0, 0]}}")
                .frames().get(0).particles) {
            assertEquals(1, Math.hypot(p.dy, p.dz), 1e-6);
            assertEquals(0, p.dx, 1e-9);
        }
    }

    @Test
    void particlesOutliveTheEmitterForAtMostTenSeconds() {
        ParticleDefinition tail = bake("{\"minecraft:emitter_rate_steady\": {\"spawn_rate\": 20},"
                + " \"minecraft:emitter_lifetime_once\": {\"active_time\": 0.5},"
                + " \"minecraft:particle_lifetime_expression\": {\"max_lifetime\": 1}}");
        // Steady spawning stops with the emitter at 0.5 s. The last particle is still alive at
        // frame 28 and gone at frame 29, which ends the bake at 29 × 0.05 = 1.45 s.
        assertEquals(30, tail.totalFrames());
        assertEquals(1, counts(tail).get(28));
        assertEquals(tail.frames().get(29).time, tail.duration());

        ParticleDefinition capped = bake("{\"minecraft:emitter_rate_instant\": {\"num_particles\": 1},"
                + " \"minecraft:emitter_lifetime_once\": {\"active_time\": 1},"
                + " \"minecraft:particle_lifetime_expression\": {\"max_lifetime\": 100}}");
        // A 100-second particle is cut off by the time limit instead: frame 220 is at 11 s, 10 s
        // past the one-second emitter, and it still holds the particle.
        assertEquals(221, capped.totalFrames());
        assertEquals(1, counts(capped).get(220));
    }

    @Test
    void particlesMoveWithSpeedAndAccelerationAndReadCurvesAndEmitterVariables() {
        ParticleDefinition def = new ParticleParser(new MolangEngine()).parse(JsonParser.parseString(
                "{\"particle_effect\": {\"description\": {\"identifier\": \"demo:x\"},"
                + " \"curves\": {\"variable.grow\": {\"input\": \"variable.particle_age\", \"nodes\": [0, 1]}},"
                + " \"components\": {\"minecraft:emitter_initialization\": {\"creation_expression\": \"variable.base = 0.5;\"},"
                + " \"minecraft:emitter_rate_instant\": {\"num_particles\": 1},"
                + " \"minecraft:particle_initial_speed\": 2,"
                + " \"minecraft:particle_motion_dynamic\": {\"linear_acceleration\": [0, -10, 0]},"
                + " \"minecraft:particle_appearance_billboard\": {\"size\": [\"variable.grow\", \"variable.base\"]}}}}")
                .getAsJsonObject());

        ParticleDefinition.BakedParticle first = def.frames().get(0).particles.get(0);
        ParticleDefinition.BakedParticle second = def.frames().get(1).particles.get(0);
        // The test expects the whole initial speed of 2 along y, with velocity updated before
        // position. In frame 0, vy = 2 − 10 × 0.05 = 1.5 and dy = 1.5 × 0.05 = 0.075. One step
        // later, vy = 1.0 and dy = 0.075 + 0.05 = 0.125.
        assertEquals(1.5, first.vy, 1e-9);
        assertEquals(0.075, first.dy, 1e-9);
        assertEquals(1.0, second.vy, 1e-9);
        assertEquals(0.125, second.dy, 1e-9);
        // Through nodes 0 and 1, the curve grow returns the particle age itself, so scaleX is 0.05
        // and then 0.1. scaleY is variable.base, which the emitter's creation_expression sets to
        // 0.5.
        assertEquals(0.05, first.scaleX, 1e-6);
        assertEquals(0.1, second.scaleX, 1e-6);
        assertEquals(0.5, second.scaleY, 1e-6);
    }
}
