/*
 * Checks how a MoParticlesPlugin built outside any server turns a typed effect id into a loaded
 * one, and the model path and numeric id it derives from that. The constructor fills the plugin's
 * particle map with three minimal effects, two of them named fire, so most lookups have a
 * namespace choice to make.
 */
package com.dortafen.moparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortafen.moparticles.molang.MolangEngine;
import com.dortafen.moparticles.particle.ParticleParser;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class EffectIdTest {

    private final MoParticlesPlugin plugin = new MoParticlesPlugin();

    /**
     * JUnit builds a new instance for each test, so every test starts from these same three
     * effects.
     */
    EffectIdTest() {
        ParticleParser parser = new ParticleParser(new MolangEngine());
        for (String id : new String[]{"moparticles:fire", "other:fire", "other:smoke"}) {
            plugin.getParticles().put(id, parser.parse(JsonParser.parseString(
                    "{\"particles\": {\"" + id + "\": {}}}").getAsJsonObject()));
        }
    }

    @Test
    void resolveTriesTheExactIdThenThisNamespaceThenAnyNamespace() {
        assertEquals("other:fire", plugin.resolveEffectId(" other:fire "));
        // A bare name is tried in the moparticles namespace first, so fire picks moparticles:fire
        // over other:fire.
        assertEquals("moparticles:fire", plugin.resolveEffectId("fire"));
        // An unknown namespace falls back to the name alone: elsewhere:fire finds
        // moparticles:fire.
        assertEquals("moparticles:fire", plugin.resolveEffectId("elsewhere:fire"));
        assertEquals("other:smoke", plugin.resolveEffectId("smoke"));
        assertEquals("other:smoke", plugin.resolveEffectId("OTHER:SMOKE"));
        // An empty name after the colon matches nothing, even though an effect named fire exists.
        assertNull(plugin.resolveEffectId("fire:"));
        assertNull(plugin.resolveEffectId("ghost"));
        assertNull(plugin.resolveEffectId("  "));
        assertNull(plugin.resolveEffectId((String) null));
    }

    @Test
    void modelPathKeepsTheEffectsNamespace() {
        assertEquals("moparticles:particles/fire", plugin.modelPath("fire"));
        assertEquals("other:particles/smoke", plugin.modelPath("smoke"));
        // An id that resolves to no effect still gets a path: in the moparticles namespace, or in
        // its own namespace when it names one.
        assertEquals("moparticles:particles/ghost", plugin.modelPath("ghost"));
        assertEquals("demo:particles/ghost", plugin.modelPath("demo:ghost"));
    }

    @Test
    void modelNumericIdIsAStableSevenDigitNumberOfTheResolvedId() {
        int fire = plugin.modelNumericId("moparticles:fire");

        // The number is taken from the resolved id, so fire and moparticles:fire give the same
        // value.
        assertEquals(fire, plugin.modelNumericId("fire"));
        assertNotEquals(fire, plugin.modelNumericId("other:fire"));
        assertTrue(fire >= 1_000_000 && fire < 10_000_000, String.valueOf(fire));
    }
}
