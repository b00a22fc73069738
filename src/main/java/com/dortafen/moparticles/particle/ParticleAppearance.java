/*
 * Turns a particle's billboard and tinting JSON components into a value object, then evaluates
 * that object per particle through a MolangEngine. parse reads size, facing, rotation, UV and
 * flipbook settings from the billboard object. It passes the tint component to parseTintData,
 * which picks one of three colour modes and packs that mode's data into a TintData. At runtime,
 * apply (or evalColour and the size methods) evaluates the stored Molang source strings against a
 * scope, and snapshot freezes a live particle into a baked one. The number and colour parsing
 * helpers return a default or white for input they cannot read.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;

/**
 * Runtime-ready view of minecraft:particle_appearance_billboard / _tinting.
 */
public final class ParticleAppearance {

    /**
     * The billboard component object itself, or a fresh empty object when that component is
     * absent; the tinting component is not kept here.
     */
    public final JsonObject raw;

    /**
     * parse sets material and texture to fixed constants, whatever the JSON contains.
     */
    public final String material;

    public final String texture;

    /**
     * Molang source strings evaluated per particle; numeric JSON values arrive as their double
     * text, so 1 becomes "1.0".
     */
    public final String sizeX;
    public final String sizeY;
    public final String facingMode;
    public final String rotation;
    public final String rotationRate;

    /**
     * UV rectangle in texture pixels, truncated to int from the JSON; with a flipbook, base_UV and
     * size_UV override the plain uv and uv_size values.
     */
    public final int textureW;
    public final int textureH;
    public final int uvX;
    public final int uvY;
    public final int uvW;
    public final int uvH;
    /**
     * Flipbook settings; flipStepX and flipStepY stay 0 unless step_UV supplies them, and every
     * flip field keeps its default when flipbook is false.
     */
    public final boolean flipbook;
    public final int flipMax;
    public final double flipFps;
    public final boolean flipLoop;
    public final boolean flipStretch;
    public final int flipStepX;
    public final int flipStepY;

    /**
     * Selects which of the colour fields below evalColour reads; the remaining ones hold the
     * placeholders set by the TintData factories.
     */
    private final TintMode tintMode;

    /**
     * Molang sources for each channel in EXPRESSIONS mode; results are clamped to 0–1 when
     * evaluated.
     */
    private final String colorR, colorG, colorB, colorA;

    /**
     * Colour returned as is in FIXED mode.
     */
    private final Color fixedColor;

    /**
     * GRADIENT mode: the evaluated interpolant picks a position along stops sorted ascending by
     * position.
     */
    private final String gradientInterpolant;
    private final List<GradientStop> gradientStops;

    private ParticleAppearance(JsonObject raw,
                               String material, String texture,
                               String sizeX, String sizeY,
                               String facingMode, String rotation, String rotationRate,
                               int textureW, int textureH,
                               int uvX, int uvY, int uvW, int uvH,
                               boolean flipbook, int flipMax, double flipFps, boolean flipLoop, boolean flipStretch,
                               int flipStepX, int flipStepY,
                               TintMode tintMode,
                               String colorR, String colorG, String colorB, String colorA,
                               Color fixedColor,
                               String gradientInterpolant, List<GradientStop> gradientStops) {
        this.raw = raw;
        this.material = material;
        this.texture = texture;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.facingMode = facingMode;
        this.rotation = rotation;
        this.rotationRate = rotationRate;
        this.textureW = textureW;
        this.textureH = textureH;
        this.uvX = uvX;
        this.uvY = uvY;
        this.uvW = uvW;
        this.uvH = uvH;
        this.flipbook = flipbook;
        this.flipMax = flipMax;
        this.flipFps = flipFps;
        this.flipLoop = flipLoop;
        this.flipStretch = flipStretch;
        this.flipStepX = flipStepX;
        this.flipStepY = flipStepY;
        this.tintMode = tintMode;
        this.colorR = colorR;
        this.colorG = colorG;
        this.colorB = colorB;
        this.colorA = colorA;
        this.fixedColor = fixedColor;
        this.gradientInterpolant = gradientInterpolant;
        this.gradientStops = gradientStops;
    }

    /**
     * Builds the appearance from a particle's component map c; both appearance components are
     * optional and every setting has a default.
     */
    public static ParticleAppearance parse(JsonObject c, MolangEngine engine) {
        JsonObject bb = c.has("minecraft:particle_appearance_billboard")
                ? c.getAsJsonObject("minecraft:particle_appearance_billboard")
                : new JsonObject();

        JsonObject tint = c.has("minecraft:particle_appearance_tinting")
                ? c.getAsJsonObject("minecraft:particle_appearance_tinting")
                : null;

        String mat = "particles_alpha";
        String tex = "textures/particle/moparticles/atlas";

        // size[1] defaults to size[0], so a one-element size array gives a square billboard; a
        // bare primitive size is used for both axes.
        String sx = optArrayMolang(bb, "size", 0, "0.1");
        String sy = optArrayMolang(bb, "size", 1, sx);
        String facing = optMolang(bb, "facing_camera_mode", "lookat_xyz");
        String rot = optMolang(bb, "rotation", "0");
        String rotRate = optMolang(bb, "rotation_rate", "0");

        // The defaults describe a 1x1 texture with a 1x1 UV at the origin, which covers the whole
        // texture.
        int texW = 1;
        int texH = 1;
        int uvX = 0;
        int uvY = 0;
        int uvW = 1;
        int uvH = 1;

        boolean flipbook = false;
        int flipMax = 1;
        double flipFps = 1.0;
        boolean flipLoop = true;
        boolean flipStretch = false;
        int flipStepX = 0;
        int flipStepY = 0;

        // Values are truncated, so a UV coordinate of 2.9 becomes 2; arrays with fewer than two
        // entries leave the defaults untouched.
        if (bb.has("uv") && bb.get("uv").isJsonObject()) {
            JsonObject uv = bb.getAsJsonObject("uv");
            texW = ParticleParser.optInt(uv, "texture_width", 1);
            texH = ParticleParser.optInt(uv, "texture_height", 1);

            if (uv.has("uv") && uv.get("uv").isJsonArray()) {
                JsonArray a = uv.getAsJsonArray("uv");
                if (a.size() >= 2) {
                    uvX = (int) parseDouble(a.get(0));
                    uvY = (int) parseDouble(a.get(1));
                }
            }

            if (uv.has("uv_size") && uv.get("uv_size").isJsonArray()) {
                JsonArray a = uv.getAsJsonArray("uv_size");
                if (a.size() >= 2) {
                    uvW = (int) parseDouble(a.get(0));
                    uvH = (int) parseDouble(a.get(1));
                }
            }

            // Read after uv and uv_size, so the flipbook's base and size UVs win when both are
            // present.
            if (uv.has("flipbook") && uv.get("flipbook").isJsonObject()) {
                JsonObject f = uv.getAsJsonObject("flipbook");
                flipbook = true;
                flipMax = ParticleParser.optInt(f, "max_frame", 1);
                flipFps = ParticleParser.optDouble(f, "frames_per_second", 1.0);
                flipLoop = ParticleParser.optBoolean(f, "loop", true);
                flipStretch = ParticleParser.optBoolean(f, "stretch_to_lifetime", false);

                if (f.has("base_UV") && f.get("base_UV").isJsonArray()) {
                    JsonArray b = f.getAsJsonArray("base_UV");
                    if (b.size() >= 2) {
                        uvX = (int) parseDouble(b.get(0));
                        uvY = (int) parseDouble(b.get(1));
                    }
                }
                if (f.has("size_UV") && f.get("size_UV").isJsonArray()) {
                    JsonArray b = f.getAsJsonArray("size_UV");
                    if (b.size() >= 2) {
                        uvW = (int) parseDouble(b.get(0));
                        uvH = (int) parseDouble(b.get(1));
                    }
                }
                if (f.has("step_UV") && f.get("step_UV").isJsonArray()) {
                    JsonArray b = f.getAsJsonArray("step_UV");
                    if (b.size() >= 2) {
                        flipStepX = (int) parseDouble(b.get(0));
                        flipStepY = (int) parseDouble(b.get(1));
                    }
                }
            }
        }

        // The billboard is passed too, because a color object on it is the fallback when the
        // tinting component gives nothing usable.
        TintData tintData = parseTintData(bb, tint);

        return new ParticleAppearance(
                bb,
                mat,
                tex,
                sx,
                sy,
                facing,
                rot,
                rotRate,
                texW,
                texH,
                uvX,
                uvY,
                uvW,
                uvH,
                flipbook,
                flipMax,
                flipFps,
                flipLoop,
                flipStretch,
                flipStepX,
                flipStepY,
                tintData.mode,
                tintData.colorR,
                tintData.colorG,
                tintData.colorB,
                tintData.colorA,
                tintData.fixedColor,
                tintData.gradientInterpolant,
                tintData.gradientStops
        );
    }

    /**
     * Registers the Java particle types used to render this appearance and marks the definition as
     * having a custom texture.
     */
    public void resolveJavaParticles(ParticleDefinition.Builder out) {
        out.javaParticles.add(Particle.DUST);
        out.javaParticles.add(Particle.ENTITY_EFFECT);
        out.javaParticles.add(Particle.EFFECT);
        out.hasCustomTexture = true;
    }

    public Color evalColour(MolangEngine.Scope s, MolangEngine m) {
        return switch (tintMode) {
            case EXPRESSIONS -> evalExpressionColour(s, m);
            // A null fixed colour falls back to white.
            case FIXED -> fixedColor == null ? Color.WHITE : fixedColor;
            case GRADIENT -> evalGradientColour(s, m);
        };
    }

    /**
     * Unlike apply, these return the raw evaluated size with no lower bound.
     */
    public double evalSizeX(MolangEngine.Scope s, MolangEngine m) {
        return m.eval(sizeX, s).value;
    }

    public double evalSizeY(MolangEngine.Scope s, MolangEngine m) {
        return m.eval(sizeY, s).value;
    }

    public void apply(ParticleSimulator.LiveParticle p, MolangEngine.Scope s, MolangEngine m, double t) {
        p.colour = evalColour(s, m);

        // Sizes are floored at 0.01, so zero or negative expressions still give a visible
        // particle.
        p.sizeX = (float) Math.max(0.01, m.eval(sizeX, s).value);
        p.sizeY = (float) Math.max(0.01, m.eval(sizeY, s).value);

        // Only the rotation step is guarded. If rotationRate throws, the new rotation is already
        // stored; if rotation throws, both fields keep their old values. Colour or size failures
        // above propagate to the caller.
        try {
            p.rotation = m.eval(rotation, s).value;
            p.rotationRate = m.eval(rotationRate, s).value;
        } catch (Exception ignored) {}
    }

    /**
     * Freezes a live particle into a baked dust particle at its current position, velocity, colour
     * and size, with texture row and column 0 on a 1x1 atlas and no block or item data.
     */
    public ParticleDefinition.BakedParticle snapshot(ParticleSimulator.LiveParticle p) {
        return new ParticleDefinition.BakedParticle(
                p.id,
                p.x,
                p.y,
                p.z,
                p.vx,
                p.vy,
                p.vz,
                p.colour,
                p.sizeX,
                p.sizeY,
                0,
                0,
                1,
                1,
                true,
                false,
                false,
                Material.STONE,
                null
        );
    }

    /**
     * Each channel is clamped to 0–1 before scaling, then truncated: 0.5 gives (int) 127.5 = 127,
     * and 1.7 gives 255.
     */
    private Color evalExpressionColour(MolangEngine.Scope s, MolangEngine m) {
        double r = clamp01(m.eval(colorR, s).value);
        double g = clamp01(m.eval(colorG, s).value);
        double b = clamp01(m.eval(colorB, s).value);
        double a = clamp01(m.eval(colorA, s).value);

        return Color.fromARGB(
                (int) (a * 255),
                (int) (r * 255),
                (int) (g * 255),
                (int) (b * 255)
        );
    }

    /**
     * Relies on gradientStops being sorted ascending, so the first and last stops bound the range
     * and values outside it take the end colours.
     */
    private Color evalGradientColour(MolangEngine.Scope s, MolangEngine m) {
        if (gradientStops == null || gradientStops.isEmpty()) return Color.WHITE;

        // A null interpolant samples position 0.
        double at = gradientInterpolant == null ? 0.0 : m.eval(gradientInterpolant, s).value;
        if (at <= gradientStops.get(0).position) return gradientStops.get(0).color;
        if (at >= gradientStops.get(gradientStops.size() - 1).position) {
            return gradientStops.get(gradientStops.size() - 1).color;
        }

        // Finds the first pair of neighbouring stops that brackets at. For example, stops red at 0
        // and blue at 1 with at = 0.25 give f = 0.25, red round(255 - 63.75) = 191 and blue
        // round(63.75) = 64.
        for (int i = 0; i < gradientStops.size() - 1; i++) {
            GradientStop a = gradientStops.get(i);
            GradientStop b = gradientStops.get(i + 1);
            if (at >= a.position && at <= b.position) {
                // The floor on span keeps two stops at the same position from dividing by zero.
                double span = Math.max(1.0e-9, b.position - a.position);
                double f = (at - a.position) / span;
                return lerp(a.color, b.color, f);
            }
        }
        // Reached when no pair brackets at, for example a NaN interpolant, for which every
        // comparison above is false.
        return gradientStops.get(gradientStops.size() - 1).color;
    }

    /**
     * Chooses the tint mode in a fixed order: a tinting color object with a gradient, then one
     * with any of r, g, b or a, then a 3- or 4-element array, then a primitive colour literal,
     * then a color object on the billboard, and finally plain white. A tinting colour that fits
     * none of its shapes falls through to the billboard check.
     */
    private static TintData parseTintData(JsonObject bb, JsonObject tint) {
        if (tint != null && tint.has("color")) {
            JsonElement color = tint.get("color");

            if (color.isJsonObject()) {
                JsonObject obj = color.getAsJsonObject();

                if (obj.has("gradient")) {
                    List<GradientStop> stops = parseGradient(obj.get("gradient"));
                    String interpolant = optMolang(obj, "interpolant", "0");
                    return TintData.gradient(interpolant, stops);
                }

                // Missing channels default to "1", so {"r": 0} gives red 0 with full green, blue
                // and alpha.
                if (obj.has("r") || obj.has("g") || obj.has("b") || obj.has("a")) {
                    return TintData.expressions(
                            optMolang(obj, "r", "1"),
                            optMolang(obj, "g", "1"),
                            optMolang(obj, "b", "1"),
                            optMolang(obj, "a", "1")
                    );
                }
            }

            if (color.isJsonArray()) {
                JsonArray arr = color.getAsJsonArray();
                // An array holding any non-number, such as a Molang string, turns every entry into
                // an expression; numbers in it become their string form, and a 3-element array
                // gets alpha "1".
                if (arr.size() == 3 || arr.size() == 4) {
                    boolean expr = false;
                    for (JsonElement e : arr) {
                        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                            expr = true;
                            break;
                        }
                    }
                    if (expr) {
                        return TintData.expressions(
                                arr.size() > 0 ? arr.get(0).getAsString() : "1",
                                arr.size() > 1 ? arr.get(1).getAsString() : "1",
                                arr.size() > 2 ? arr.get(2).getAsString() : "1",
                                arr.size() > 3 ? arr.get(3).getAsString() : "1"
                        );
                    }
                    // All-numeric arrays are resolved once here, so [1, 0.5, 0] becomes red 255,
                    // green 128, blue 0 and alpha 255.
                    return TintData.fixed(parseColorArray(arr));
                }
            }

            if (color.isJsonPrimitive()) {
                return TintData.fixed(parseColorLiteral(color.getAsString()));
            }
        }

        if (bb.has("color") && bb.get("color").isJsonObject()) {
            JsonObject c = bb.getAsJsonObject("color");
            return TintData.expressions(
                    optMolang(c, "r", "1"),
                    optMolang(c, "g", "1"),
                    optMolang(c, "b", "1"),
                    optMolang(c, "a", "1")
            );
        }

        return TintData.fixed(Color.WHITE);
    }

    /**
     * Turns a gradient, given either as a position-to-colour object or as a colour array, into
     * stops sorted ascending by position; the returned list is never empty.
     */
    private static List<GradientStop> parseGradient(JsonElement gradient) {
        List<GradientStop> out = new ArrayList<>();
        if (gradient == null || gradient.isJsonNull()) return out;

        if (gradient.isJsonObject()) {
            // Keys that do not parse as numbers are skipped, so {"0": ..., "end": ...} keeps only
            // the stop at 0.
            for (Map.Entry<String, JsonElement> entry : gradient.getAsJsonObject().entrySet()) {
                try {
                    out.add(new GradientStop(
                            Double.parseDouble(entry.getKey()),
                            parseColorElement(entry.getValue())
                    ));
                } catch (Exception ignored) {}
            }
        } else if (gradient.isJsonArray()) {
            JsonArray arr = gradient.getAsJsonArray();
            // A single colour becomes one stop at 0; otherwise stops are spaced evenly from 0 to
            // 1, so three colours land at 0, 0.5 and 1.
            if (arr.size() == 1) {
                out.add(new GradientStop(0.0, parseColorElement(arr.get(0))));
            } else {
                for (int i = 0; i < arr.size(); i++) {
                    double pos = i / (double) (arr.size() - 1);
                    out.add(new GradientStop(pos, parseColorElement(arr.get(i))));
                }
            }
        }

        // Sorting lets object keys arrive in any order; the empty fallback gives
        // evalGradientColour a white stop to return.
        out.sort(Comparator.comparingDouble(GradientStop::position));
        if (out.isEmpty()) {
            out.add(new GradientStop(0.0, Color.WHITE));
        }
        return out;
    }

    /**
     * Accepts a literal string or number, a component array or an r/g/b/a object; missing
     * components count as 1 and any other shape gives white.
     */
    private static Color parseColorElement(JsonElement e) {
        if (e == null || e.isJsonNull()) return Color.WHITE;
        if (e.isJsonPrimitive()) return parseColorLiteral(e.getAsString());
        if (e.isJsonArray()) return parseColorArray(e.getAsJsonArray());
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            double r = parseFlexibleNumber(o.get("r"), 1.0);
            double g = parseFlexibleNumber(o.get("g"), 1.0);
            double b = parseFlexibleNumber(o.get("b"), 1.0);
            double a = parseFlexibleNumber(o.get("a"), 1.0);
            return fromUnitOr255(r, g, b, a);
        }
        return Color.WHITE;
    }

    /**
     * Missing components default to 1.0, so a 3-element array is fully opaque.
     */
    private static Color parseColorArray(JsonArray arr) {
        double r = arr.size() > 0 ? parseFlexibleNumber(arr.get(0), 1.0) : 1.0;
        double g = arr.size() > 1 ? parseFlexibleNumber(arr.get(1), 1.0) : 1.0;
        double b = arr.size() > 2 ? parseFlexibleNumber(arr.get(2), 1.0) : 1.0;
        double a = arr.size() > 3 ? parseFlexibleNumber(arr.get(3), 1.0) : 1.0;
        return fromUnitOr255(r, g, b, a);
    }

    /**
     * Reads "#RRGGBB", "#AARRGGBB" (the hash is optional) or a single grey level; anything else,
     * including blank input, gives white.
     */
    private static Color parseColorLiteral(String s) {
        if (s == null || s.isBlank()) return Color.WHITE;

        String v = s.trim();
        if (v.startsWith("#")) v = v.substring(1);

        try {
            // Length is checked before the numeric fallback, so a six-character number such as
            // "100000" is read as hex, not as a grey level.
            if (v.length() == 6) {
                int rgb = Integer.parseUnsignedInt(v, 16);
                return Color.fromRGB(rgb);
            }
            if (v.length() == 8) {
                // Parsed as a long because values from 80000000 up exceed int; "80FF0000" gives
                // alpha 128, red 255, green 0 and blue 0.
                int argb = (int) Long.parseLong(v, 16);
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                return Color.fromARGB(a, r, g, b);
            }
            // A grey level of at most 1 is scaled from 0–1, and larger values are taken as 0–255:
            // "0.5" gives round(127.5) = 128, and "300" is clamped to 255.
            double n = Double.parseDouble(v);
            int gray = (int) Math.max(0, Math.min(255, Math.round(n <= 1.0 ? n * 255.0 : n)));
            return Color.fromRGB(gray, gray, gray);
        } catch (Exception ignored) {
            return Color.WHITE;
        }
    }

    /**
     * Treats all four components as 0–1 only when every one is at most 1, otherwise as 0–255. For
     * example, [255, 128, 0, 1] is read on the 0–255 scale, so its alpha becomes 1.
     */
    private static Color fromUnitOr255(double r, double g, double b, double a) {
        boolean unit = r <= 1.0 && g <= 1.0 && b <= 1.0 && a <= 1.0;
        int rr = clamp255(unit ? r * 255.0 : r);
        int gg = clamp255(unit ? g * 255.0 : g);
        int bb = clamp255(unit ? b * 255.0 : b);
        int aa = clamp255(unit ? a * 255.0 : a);
        return Color.fromARGB(aa, rr, gg, bb);
    }

    /**
     * Rounds, then clamps to 0–255, so 127.5 gives 128 and -3 gives 0.
     */
    private static int clamp255(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    /**
     * Per-channel linear blend, rounded to the nearest integer; with t in 0–1, as
     * evalGradientColour supplies, each result stays between the two inputs.
     */
    private static Color lerp(Color a, Color b, double t) {
        int rr = (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t);
        int gg = (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t);
        int bb = (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t);
        int aa = (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t);
        return Color.fromARGB(aa, rr, gg, bb);
    }

    /**
     * Numbers and numeric strings are read; anything else, including objects and arrays whose
     * getAsString throws, gives 0.0.
     */
    private static double parseDouble(JsonElement e) {
        if (e == null) return 0.0;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        try {
            return Double.parseDouble(e.getAsString());
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Works like parseDouble but with a caller-chosen default, which JSON null also yields.
     */
    private static double parseFlexibleNumber(JsonElement e, double def) {
        if (e == null || e.isJsonNull()) return def;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        try {
            return Double.parseDouble(e.getAsString());
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Returns Molang source text: numbers become their double text ("1.0" for 1), strings pass
     * through unchanged, and a missing, null, array or object value gives def.
     */
    private static String optMolang(JsonObject o, String key, String def) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            return String.valueOf(e.getAsDouble());
        }
        if (e.isJsonPrimitive()) return e.getAsString();
        return def;
    }

    /**
     * Reads element index of an array-valued key as Molang text. A primitive value is returned for
     * any index, while a short array, a null element or a non-primitive value gives def.
     */
    private static String optArrayMolang(JsonObject o, String key, int index, String def) {
        if (o == null || !o.has(key)) return def;
        JsonElement e = o.get(key);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (index < a.size()) {
                JsonElement item = a.get(index);
                if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber()) {
                    return String.valueOf(item.getAsDouble());
                }
                if (item.isJsonPrimitive()) return item.getAsString();
            }
        } else if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return def;
    }

    /**
     * Selects which fields of TintData, and thus of ParticleAppearance, evalColour reads.
     */
    private enum TintMode {
        EXPRESSIONS,
        FIXED,
        GRADIENT
    }

    /**
     * A gradient colour at a position; positions taken from object keys are not limited to 0–1.
     */
    private record GradientStop(double position, Color color) {
    }

    /**
     * Carries one tint parse result; each factory fills the fields its mode does not use with "1"
     * channels, null and an empty list.
     */
    private static final class TintData {
        final TintMode mode;
        final String colorR, colorG, colorB, colorA;
        final Color fixedColor;
        final String gradientInterpolant;
        final List<GradientStop> gradientStops;

        private TintData(TintMode mode,
                         String colorR, String colorG, String colorB, String colorA,
                         Color fixedColor,
                         String gradientInterpolant, List<GradientStop> gradientStops) {
            this.mode = mode;
            this.colorR = colorR;
            this.colorG = colorG;
            this.colorB = colorB;
            this.colorA = colorA;
            this.fixedColor = fixedColor;
            this.gradientInterpolant = gradientInterpolant;
            this.gradientStops = gradientStops;
        }

        static TintData expressions(String r, String g, String b, String a) {
            return new TintData(TintMode.EXPRESSIONS, r, g, b, a, null, null, List.of());
        }

        static TintData fixed(Color color) {
            return new TintData(TintMode.FIXED, "1", "1", "1", "1", color, null, List.of());
        }

        static TintData gradient(String interpolant, List<GradientStop> stops) {
            return new TintData(TintMode.GRADIENT, "1", "1", "1", "1", null, interpolant, stops);
        }
    }
}
