/*
 * Reads a particle's initial speed from its components JSON as a source string plus a Molang flag,
 * and turns that string into a three-number vector when evaluated. parse runs once per definition
 * and prefers the speed key over the velocity key. eval runs against a scope, handling plain
 * numbers itself and passing everything else to MolangEngine.evalVector with length 3.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** {@code minecraft:particle_initial_speed}. */
public final class ParticleInitialSpeed {
    public final String src;
    public final boolean isMolang;
    public ParticleInitialSpeed(String src, boolean m) { this.src = src; this.isMolang = m; }

    public static ParticleInitialSpeed parse(JsonObject components, MolangEngine molang) {
        // A speed value that is an object or array matches neither branch below and falls through
        // to the velocity key.
        if (components.has("minecraft:particle_initial_speed")) {
            JsonElement e = components.get("minecraft:particle_initial_speed");
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())
                return new ParticleInitialSpeed(String.valueOf(e.getAsDouble()), false);
            // Non-numeric primitives, strings and also booleans, are kept as their text and
            // flagged as Molang.
            if (e.isJsonPrimitive()) return new ParticleInitialSpeed(e.getAsString(), true);
        }
        // Fallback: "particle_initial_velocity" is evaluated as Molang: a string as its text, any
        // other value as its raw JSON text.
        if (components.has("minecraft:particle_initial_velocity")) {
            JsonElement v = components.get("minecraft:particle_initial_velocity");
            return new ParticleInitialSpeed(v.isJsonPrimitive() ? v.getAsString() : v.toString(),
                    true);
        }
        // With neither key present, the source is the literal 0, so eval gives [0, 0, 0].
        return new ParticleInitialSpeed("0", false);
    }

    /** Returns a 3-component vector; a plain number fills all three components. */
    public List<Double> eval(MolangEngine.Scope scope, MolangEngine molang) {
        // parse never stores a null source, so this case comes only from direct construction.
        if (src == null) { List<Double> v = new ArrayList<>(); v.add(0.0); v.add(0.0); v.add(0.0); return v; }
        String s = src.trim();
        // Bracketed text such as "[1, 2, 3]" goes to the vector evaluator unchanged.
        if (s.startsWith("[") && s.endsWith("]")) {
            return molang.evalVector(s, scope, 3);
        }
        try {
            // isMolang is not consulted here: the choice rests on whether the text parses, so
            // "2.5" becomes [2.5, 2.5, 2.5].
            double d = Double.parseDouble(s);
            List<Double> v = new ArrayList<>();
            v.add(d); v.add(d); v.add(d);
            return v;
        } catch (NumberFormatException ignore) {
            return molang.evalVector(s, scope, 3);
        }
    }
}
