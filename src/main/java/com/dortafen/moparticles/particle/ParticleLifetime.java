/*
 * Picks a particle lifetime from the lifetime expression component, falling back to the
 * once-lifetime component, and keeps it as text plus a Molang flag. eval either parses that text
 * as a literal or runs it through the Molang engine.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Lifetime expression, from {@code max_lifetime} or {@code active_time}; 1.0 when neither is present. */
public final class ParticleLifetime {
    public final String src;
    public final boolean isMolang;
    public ParticleLifetime(String src, boolean m) { this.src = src; this.isMolang = m; }

    public static ParticleLifetime parse(JsonObject components, MolangEngine molang) {
        // If this component exists but has no max_lifetime, the once-lifetime component is checked
        // next.
        if (components.has("minecraft:particle_lifetime_expression")) {
            JsonObject o = components.getAsJsonObject("minecraft:particle_lifetime_expression");
            JsonElement m = o.get("max_lifetime");
            if (m != null) {
                if (m.isJsonPrimitive() && m.getAsJsonPrimitive().isNumber())
                    return new ParticleLifetime(String.valueOf(m.getAsDouble()), false);
                // Any non-numeric primitive is read as its text and evaluated later as Molang.
                return new ParticleLifetime(m.getAsString(), true);
            }
        }
        if (components.has("minecraft:particle_lifetime_once")) {
            JsonObject o = components.getAsJsonObject("minecraft:particle_lifetime_once");
            // A missing or unparsable active_time gives 1.0.
            double t = ParticleParser.optDouble(o, "active_time", 1.0);
            return new ParticleLifetime(String.valueOf(t), false);
        }
        return new ParticleLifetime("1.0", false);
    }

    public double eval(MolangEngine.Scope scope, MolangEngine molang) {
        if (!isMolang) {
            // Literal text that fails to parse falls back to 1.0.
            try { return Double.parseDouble(src); } catch (NumberFormatException e) { return 1.0; }
        }
        double v = molang.eval(src, scope).value;
        // Only the Molang result is clamped: -3 or 0 both become 0.05, while a literal such as "0"
        // is returned unchanged above.
        return v <= 0 ? 0.05 : v;
    }
}
