/*
 * Checks ParticleParser on JSON written inline or into a temporary folder. It covers the
 * particle_effect and particles input formats, the directory scan that fills a map by identifier,
 * and the static opt helpers that read a field or fall back to a default. JUnit builds a fresh
 * test instance for every test method, so each test gets its own MolangEngine and a parser built
 * on it. Vector fields are evaluated through that engine against a Scope whose variables the test
 * fills first.
 */
package com.dortafen.moparticles.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParticleParserTest {

    private final MolangEngine molang = new MolangEngine();
    private final ParticleParser parser = new ParticleParser(molang);

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void particleEffectFormatGivesIdRenderParametersAndFrames() {
        // An empty components object is enough: the parser still bakes frames from the effect.
        ParticleDefinition def = parser.parse(json("{\"particle_effect\": {\"description\": {\"identifier\": \"demo:spark\","
                + " \"basic_render_parameters\": {\"material\": \"particles_blend\", \"texture\": \"textures/spark\"}},"
                + " \"components\": {}}}"));

        assertEquals("demo:spark", def.id());
        assertEquals("demo", def.namespace());
        assertEquals("particles_blend", def.material());
        assertEquals("textures/spark", def.texture());
        // Even with no components the bake gives at least one frame, and totalFrames equals the
        // size of the frames list.
        assertFalse(def.frames().isEmpty());
        assertEquals(def.frames().size(), def.totalFrames());
    }

    @Test
    void particlesMapFormatTakesTheFirstEffectWithItsKeyAsTheDefaultIdentifier() {
        // The number under skip is passed over because it is not an object, so demo:first, the
        // first object, wins over demo:second and its key becomes the id.
        assertEquals("demo:first", parser.parse(json("{\"particles\": {\"skip\": 1, \"demo:first\": {}, \"demo:second\": {}}}")).id());
        // An identifier in the entry's own description wins over its map key.
        assertEquals("demo:named", parser.parse(json("{\"particles\": {\"key\": {\"description\": {\"identifier\": \"demo:named\"}}}}")).id());
        // Without basic_render_parameters the texture falls back to this atlas path.
        assertEquals("textures/particle/moparticles/atlas", parser.parse(json("{\"particles\": {\"demo:x\": {}}}")).texture());
        // A root with neither particle_effect nor particles gives null rather than an exception.
        assertNull(parser.parse(json("{\"format_version\": \"1.10.0\"}")));
    }

    @Test
    void parseDirectoryLoadsJsonFilesBelowItAndSkipsTheRest(@TempDir Path dir) throws Exception {
        // Each file reaches a different case of the scan: a nested folder, an upper-case
        // extension, a non-object root, cut-off JSON, an empty object and a .txt file.
        Files.createDirectories(dir.resolve("nested"));
        Files.writeString(dir.resolve("a.json"), "{\"particle_effect\": {\"description\": {\"identifier\": \"demo:a\"}}}");
        Files.writeString(dir.resolve("nested/b.JSON"), "{\"particles\": {\"demo:b\": {}}}");
        Files.writeString(dir.resolve("array.json"), "[1, 2]");
        Files.writeString(dir.resolve("broken.json"), "{\"particle_effect\": ");
        Files.writeString(dir.resolve("empty.json"), "{}");
        Files.writeString(dir.resolve("notes.txt"), "{\"particles\": {\"demo:c\": {}}}");
        Map<String, ParticleDefinition> out = new HashMap<>();

        // Only a.json and nested/b.JSON count: the scan recurses, matches .json in any case, and
        // skips the array, broken, empty and text files without throwing.
        assertEquals(2, parser.parseDirectory(dir.toFile(), out));
        // The map holds exactly the two loaded effects, each under its identifier.
        assertEquals(Map.of("demo:a", out.get("demo:a"), "demo:b", out.get("demo:b")), out);
        // A folder that does not exist loads nothing and does not throw.
        assertEquals(0, parser.parseDirectory(dir.resolve("missing").toFile(), out));
    }

    @Test
    void optionalFieldHelpersFallBackToTheDefault() {
        // Each field drives one branch of the helpers: plain text, JSON null, an object, numeric
        // and non-numeric text, a fraction, and booleans given as text or as JSON.
        JsonObject o = json("{\"text\": \"fire\", \"nothing\": null, \"object\": {}, \"half\": \"0.5\", \"word\": \"abc\","
                + " \"fraction\": 2.7, \"fractionText\": \"2.7\", \"one\": \"1\", \"zero\": \"0\", \"yes\": \"true\", \"flag\": true}");

        assertEquals("fire", ParticleParser.optString(o, "text", "d"));
        // JSON null, an object where a string is expected, and a null object all give the default.
        assertEquals("d", ParticleParser.optString(o, "nothing", "d"));
        assertEquals("d", ParticleParser.optString(o, "object", "d"));
        assertEquals("d", ParticleParser.optString(null, "text", "d"));
        // optDouble parses numeric text (0.5 here) but gives the default 9 for abc or for an
        // object.
        assertEquals(0.5, ParticleParser.optDouble(o, "half", 9));
        assertEquals(9, ParticleParser.optDouble(o, "word", 9));
        assertEquals(9, ParticleParser.optDouble(o, "object", 9));
        // optInt truncates the JSON number 2.7 to 2, yet rejects the text "2.7", so text must hold
        // a whole number.
        assertEquals(2, ParticleParser.optInt(o, "fraction", 9));
        assertEquals(9, ParticleParser.optInt(o, "fractionText", 9));
        // Text is read as a number: "1" is true and "0" is false, while the word "true" does not
        // give true; a JSON true does.
        assertTrue(ParticleParser.optBoolean(o, "one", false));
        assertFalse(ParticleParser.optBoolean(o, "zero", true));
        assertFalse(ParticleParser.optBoolean(o, "yes", false));
        assertTrue(ParticleParser.optBoolean(o, "flag", false));
    }

    @Test
    void vectorsTakeArraysWithMolangItemsOrAnExpressionAndColoursTake255Channels() {
        MolangEngine.Scope scope = new MolangEngine.Scope();
        scope.variable.put("v", 3.0);
        JsonObject o = json("{\"array\": [1, \"variable.v * 2\"], \"text\": \"[variable.v, 1, 2]\", \"object\": {},"
                + " \"colour\": {\"r\": 255, \"g\": 128.9, \"b\": \"0\"}}");

        // Array items are numbers or Molang evaluated in scope: variable.v * 2 with v = 3 gives 6,
        // and the absent third item gives 0, not the default 9.
        assertEquals(List.of(1.0, 6.0, 0.0), ParticleParser.optVector(o, "array", 7, 8, 9, scope, molang));
        // A string is one expression that yields the whole list: [variable.v, 1, 2] gives 3, 1, 2.
        assertEquals(List.of(3.0, 1.0, 2.0), ParticleParser.optVector(o, "text", 7, 8, 9, scope, molang));
        assertEquals(List.of(7.0, 8.0, 9.0), ParticleParser.optVector(o, "object", 7, 8, 9, scope, molang));
        assertEquals(List.of(7.0, 8.0, 9.0), ParticleParser.optVector(o, "missing", 7, 8, 9, scope, molang));
        // Channels are read as 0 to 255: 128.9 truncates to 128, the text "0" reads as 0, and
        // alpha is 255 when none is given.
        assertEquals(Color.fromARGB(255, 255, 128, 0), ParticleParser.optColor(o, "colour", Color.WHITE));
        // An array is not a colour object, so the default WHITE comes back.
        assertEquals(Color.WHITE, ParticleParser.optColor(o, "array", Color.WHITE));
    }
}
