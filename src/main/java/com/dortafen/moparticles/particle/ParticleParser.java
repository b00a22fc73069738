/*
 * Turns particle effect JSON into ParticleDefinition objects. parseDirectory walks a folder, reads
 * each .json file in path order and passes its root object to parse. parse locates the effect
 * object and reads its identifier, material and texture. It collects named curves and gives the
 * components to a ParticleSimulator, which bakes results into a ParticleDefinition.Builder. The
 * package-level opt* helpers read optional fields with defaults, and the component parsers in this
 * package also call them, as the lifetime parser does with optDouble.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Color;

/**
 * Parser that reads particle JSON files and produces {@link ParticleDefinition}s. Recursively walks
 * a directory for {@code *.json}, supporting both {@code particle_effect} and the
 * {@code particles} (map of identifier -> effect object) formats.
 */
public final class ParticleParser {

    /**
     * The same engine goes to curves, the simulator and the vector helper.
     */
    private final MolangEngine molang;

    public ParticleParser(MolangEngine molang) { this.molang = molang; }

    /** Parses every particle JSON under {@code dir}; returns the number loaded. */
    public int parseDirectory(File dir, Map<String, ParticleDefinition> out) {
        // A path that is not a directory returns 0 and leaves the map untouched.
        if (!dir.isDirectory()) return 0;
        int loaded = 0;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // The extension match ignores case. Sorting by full path fixes the load order, so when
            // two files share an identifier the later path wins in the map.
            List<Path> files = walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json"))
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
            for (Path path : files) {
                try (FileReader r = new FileReader(path.toFile())) {
                    JsonElement root = JsonParser.parseReader(r);
                    // Roots that are not objects, such as a top-level array, are skipped without
                    // being counted.
                    if (!root.isJsonObject()) continue;
                    ParticleDefinition def = parse(root.getAsJsonObject());
                    if (def != null) {
                        // An existing entry with the same id is replaced, yet loaded still counts
                        // both files.
                        out.put(def.id(), def);
                        loaded++;
                    }
                } catch (Exception ex) {
                    // A failing file is logged and skipped, so the remaining files still load.
                    System.err.println("[moparticles] failed to parse " + path + " : " + ex);
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // A walk failure is logged, and the method returns whatever count was reached.
            System.err.println("[moparticles] failed to walk particle directory " + dir + " : " + ex);
            ex.printStackTrace();
        }
        return loaded;
    }

    /** Parses a single particle JSON object; returns null when no effect object is found. */
    public ParticleDefinition parse(JsonObject root) {
        JsonObject effect = null;
        // particle_effect takes precedence over the particles map.
        if (root.has("particle_effect") && root.get("particle_effect").isJsonObject()) {
            effect = root.getAsJsonObject("particle_effect");
        } else if (root.has("particles") && root.get("particles").isJsonObject()) {
            JsonObject p = root.getAsJsonObject("particles");
            // Only the first object-valued entry is used. Its key becomes the identifier when the
            // description has none, so {"particles": {"ns:spark": {...}}} yields "ns:spark".
            for (var e : p.entrySet()) {
                if (e.getValue().isJsonObject()) {
                    effect = e.getValue().getAsJsonObject();
                    JsonObject desc = effect.has("description") && effect.get("description").isJsonObject()
                            ? effect.getAsJsonObject("description") : new JsonObject();
                    if (!desc.has("identifier")) desc.addProperty("identifier", e.getKey());
                    // This writes the description back into the input JSON, so the identifier read
                    // below sees the map key.
                    effect.add("description", desc);
                    break;
                }
            }
        }
        if (effect == null) return null;

        JsonObject description = effect.has("description") && effect.get("description").isJsonObject()
                ? effect.getAsJsonObject("description") : new JsonObject();
        // An effect without an identifier falls back to "moparticles:unnamed".
        String identifier = optString(description, "identifier", "moparticles:unnamed");

        // These defaults apply unless basic_render_parameters overrides them.
        String material = "particles_alpha";
        String texture = "textures/particle/moparticles/atlas";
        if (description.has("basic_render_parameters")
                && description.get("basic_render_parameters").isJsonObject()) {
            JsonObject brp = description.getAsJsonObject("basic_render_parameters");
            material = optString(brp, "material", material);
            texture = optString(brp, "texture", texture);
        }

        Map<String, Curve> curves = new HashMap<>();
        if (effect.has("curves") && effect.get("curves").isJsonObject()) {
            for (var e : effect.getAsJsonObject("curves").entrySet()) {
                // Non-object curve entries are skipped, and curves for which Curve.parse returns
                // null are dropped.
                if (!e.getValue().isJsonObject()) continue;
                Curve c = Curve.parse(e.getKey(), e.getValue().getAsJsonObject(), molang);
                if (c != null) curves.put(e.getKey(), c);
            }
        }

        // A missing components object becomes empty, so the simulator still runs and supplies its
        // own defaults.
        JsonObject components = effect.has("components") && effect.get("components").isJsonObject()
                ? effect.getAsJsonObject("components") : new JsonObject();

        ParticleDefinition.Builder b = new ParticleDefinition.Builder();
        b.id = identifier;
        b.material = material;
        b.texture = texture;

        // The simulator fills in the builder, so bake must run before the builder's fields are
        // read below.
        ParticleSimulator sim = new ParticleSimulator(molang, curves, components, b);
        sim.bake();

        return new ParticleDefinition(b.id, b.namespace(), b.material, b.texture,
                b.duration, b.fps, b.totalFrames, b.frames, b.javaParticles,
                b.hasCustomTexture, b.textureRows);
    }

    // --- Optional-field helpers -----------------------------------------------------------------

    static String optString(JsonObject o, String key, String def) {
        // Objects and arrays give the default. Numbers and booleans are returned as their text.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : def;
    }

    static double optDouble(JsonObject o, String key, double def) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
        JsonElement e = o.get(key);
        // Numeric strings are accepted as well, so "2.5" gives 2.5.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        if (e.isJsonPrimitive()) {
            try { return Double.parseDouble(e.getAsString()); } catch (Exception ignore) { return def; }
        }
        return def;
    }

    static int optInt(JsonObject o, String key, int def) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
        // The string fallback uses Integer.parseInt, so "3.5" fails and gives the default.
        if (e.isJsonPrimitive()) {
            try { return Integer.parseInt(e.getAsString()); } catch (Exception ignore) { return def; }
        }
        return def;
    }

    static boolean optBoolean(JsonObject o, String key, boolean def) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive()) {
            // Other primitives count as true when numeric and nonzero: 2 gives true and "0" gives
            // false. The string "true" is not a boolean primitive and fails parseDouble, so it
            // gives the default.
            if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            try { return Double.parseDouble(e.getAsString()) != 0; } catch (Exception ignore) { return def; }
        }
        return def;
    }

    /** Reads a vector; non-numeric array items and primitive values are evaluated as Molang. */
    static List<Double> optVector(JsonObject o, String key, double defX, double defY, double defZ,
                                  MolangEngine.Scope scope, MolangEngine molang) {
        // A missing or null key returns the three given defaults.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            List<Double> v = new ArrayList<>();
            v.add(defX); v.add(defY); v.add(defZ);
            return v;
        }
        JsonElement e = o.get(key);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            List<Double> out = new ArrayList<>();
            // Array length is not fixed at three. A shorter array is padded with 0 rather than the
            // defaults, so [1, "v.x"] gives [1, value of v.x, 0], and a longer one keeps every
            // item.
            for (int i = 0; i < a.size(); i++) {
                JsonElement item = a.get(i);
                if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber()) {
                    out.add(item.getAsDouble());
                } else {
                    // A null scope is replaced by a fresh empty one for each evaluation.
                    out.add(molang.eval(item.getAsString(), scope == null ? new MolangEngine.Scope() : scope).value);
                }
            }
            while (out.size() < 3) out.add(0d);
            return out;
        }
        if (e.isJsonPrimitive()) {
            // A primitive is handed to the vector evaluator as text, asking for three components.
            return molang.evalVector(e.getAsString(), scope == null ? new MolangEngine.Scope() : scope, 3);
        }
        // Objects fall back to the defaults.
        List<Double> v = new ArrayList<>();
        v.add(defX); v.add(defY); v.add(defZ);
        return v;
    }

    static Color optColor(JsonObject o, String key, Color def) {
        if (o == null || !o.has(key) || !o.get(key).isJsonObject()) return def;
        JsonObject c = o.getAsJsonObject(key);
        // Each missing channel takes its value from def, so def must be non-null whenever the key
        // holds an object. The int casts truncate, so r 127.9 becomes 127.
        double r = optDouble(c, "r", def.getRed());
        double g = optDouble(c, "g", def.getGreen());
        double b = optDouble(c, "b", def.getBlue());
        double a = optDouble(c, "a", def.getAlpha());
        return Color.fromARGB((int) a, (int) r, (int) g, (int) b);
    }
}
