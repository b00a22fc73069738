/*
 * Reads the dynamic motion component into four expression strings: linear acceleration on x, y and
 * z, and the linear drag coefficient. Each defaults to "0". acceleration evaluates the three axes
 * with the engine and scope it is given on each call. drag first tries a literal parse, then
 * Molang through the engine stored at parse time, and falls back to 0.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Motion model: parses {@code minecraft:particle_motion_dynamic} into four expression strings
 * (acceleration x, y, z and drag).
 */
public final class ParticleMotion {

    public final String accelX;
    public final String accelY;
    public final String accelZ;
    public final String drag;
    /**
     * drag receives only a scope, so it evaluates through this stored engine.
     */
    public final MolangEngine molang;

    public ParticleMotion(MolangEngine molang, String ax, String ay, String az, String d) {
        this.molang = molang; this.accelX = ax; this.accelY = ay; this.accelZ = az; this.drag = d;
    }

    public static ParticleMotion parse(JsonObject components, MolangEngine molang) {
        // All four start as the literal "0", which is what remains when the component or a key is
        // absent.
        String ax = "0", ay = "0", az = "0", d = "0";
        if (components.has("minecraft:particle_motion_dynamic")) {
            JsonObject o = components.getAsJsonObject("minecraft:particle_motion_dynamic");
            JsonElement accel = o.get("linear_acceleration");
            if (accel != null && !accel.isJsonNull()) {
                if (accel.isJsonArray()) {
                    JsonArray a = accel.getAsJsonArray();
                    // Missing array entries keep "0", so [1, 2] gives x "1.0", y "2.0" and z "0".
                    // Numbers pass through String.valueOf(double), which is why 1 turns into
                    // "1.0".
                    ax = arrayExpr(a, 0, "0");
                    ay = arrayExpr(a, 1, "0");
                    az = arrayExpr(a, 2, "0");
                } else if (accel.isJsonPrimitive() && accel.getAsJsonPrimitive().isNumber()) {
                    // A single number applies to y only: -9.8 gives y "-9.8", with x and z left at
                    // "0".
                    ay = String.valueOf(accel.getAsDouble());
                } else if (accel.isJsonPrimitive()) {
                    String raw = accel.getAsString();
                    // A bracketed string is evaluated once here with an empty scope, and its
                    // results are stored as fixed numbers. If evaluation throws, every axis not
                    // yet assigned keeps "0".
                    if (raw.startsWith("[") && raw.endsWith("]")) {
                        try {
                            List<Double> v = molang.evalVector(raw, new MolangEngine.Scope(), 3);
                            ax = String.valueOf(v.get(0));
                            ay = String.valueOf(v.get(1));
                            az = String.valueOf(v.get(2));
                        } catch (Exception ignore) {}
                    } else {
                        // Any other string becomes the y expression alone.
                        ay = raw;
                    }
                }
            }
            // Drag is read only from the dynamic component.
            d = expr(o.get("linear_drag_coefficient"), "0");
        } else if (components.has("minecraft:particle_motion_parametric")) {
            // Parametric motion leaves all four expressions at "0".
            d = "0";
        }
        return new ParticleMotion(molang, ax, ay, az, d);
    }

    public double[] acceleration(MolangEngine.Scope s, MolangEngine m) {
        // Each call evaluates all three axes with no literal shortcut and no exception handling,
        // unlike drag.
        return new double[]{ m.eval(accelX, s).value, m.eval(accelY, s).value, m.eval(accelZ, s).value };
    }

    public double[] drag(MolangEngine.Scope s) {
        double v;
        // Literal fast path: "0.5" returns [0.5] without touching Molang. An expression that also
        // fails in Molang yields 0.
        try { v = Double.parseDouble(drag); } catch (Exception ignore) {
            try { v = molang.eval(drag, s).value; } catch (Exception ig2) { v = 0; }
        }
        // Drag is returned as a single-element array.
        return new double[]{v};
    }

    private static String expr(JsonElement e, String def) {
        // Objects and arrays, like null, fall through to the default.
        if (e == null || e.isJsonNull()) return def;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return String.valueOf(e.getAsDouble());
        if (e.isJsonPrimitive()) return e.getAsString();
        return def;
    }

    private static String arrayExpr(JsonArray a, int i, String def) {
        // An index past the array's end gives the default. A JSON null or nested item is not a
        // primitive and also gives it.
        if (a == null || i >= a.size()) return def;
        JsonElement e = a.get(i);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return String.valueOf(e.getAsDouble());
        if (e.isJsonPrimitive()) return e.getAsString();
        return def;
    }
}
