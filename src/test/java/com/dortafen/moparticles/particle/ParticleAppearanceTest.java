/*
 * Checks the colours ParticleAppearance produces from the tinting and billboard components, with
 * variable.v set per call. Channels may be Molang expressions, numeric arrays, hex or grey
 * strings, or a gradient driven by an interpolant; anything unreadable yields white.
 */
package com.dortafen.moparticles.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonParser;

import org.bukkit.Color;
import org.junit.jupiter.api.Test;

class ParticleAppearanceTest {

    private final MolangEngine molang = new MolangEngine();

    /** The tint of these components where variable.v is {@code v}. */
    private Color tint(String components, double v) {
        MolangEngine.Scope scope = new MolangEngine.Scope();
        scope.variable.put("v", v);
        return ParticleAppearance.parse(JsonParser.parseString(components).getAsJsonObject(), molang).evalColour(scope, molang);
    }

    private Color tint(String color) {
        return tint("{\"minecraft:particle_appearance_tinting\": {\"color\": " + color + "}}", 0);
    }

    @Test
    void channelExpressionsAreClampedAndScaledTo255() {
        // Channels are clamped to [0, 1] and scaled by 255: v of 0.25 gives 63, 0.5 gives 127, 1.5
        // clamps to 255 and -1 to 0 alpha.
        assertEquals(Color.fromARGB(0, 63, 127, 255), tint("{\"minecraft:particle_appearance_tinting\": {\"color\":"
                + " {\"r\": \"variable.v\", \"g\": 0.5, \"b\": 1.5, \"a\": -1}}}", 0.25));
        // A missing alpha reads as fully opaque, and a quoted number is evaluated like any
        // expression.
        assertEquals(Color.fromARGB(255, 255, 0, 255), tint("{\"r\": 1, \"b\": \"1\", \"g\": \"variable.v\"}"));
        // The billboard component is read too; its missing r and a count as 1.
        assertEquals(Color.fromARGB(255, 255, 0, 0), tint("{\"minecraft:particle_appearance_billboard\": {\"color\":"
                + " {\"g\": 0, \"b\": \"variable.v\"}}}", 0));
        assertEquals(Color.WHITE, tint("{}", 0));
    }

    @Test
    void arraysAreFixedColoursInUnitsOr255OrChannelExpressions() {
        assertEquals(Color.fromARGB(255, 51, 153, 255), tint("[0.2, 0.6, 1.0]"));
        // A value above 1 makes the whole array read in 0 to 255 units, so the trailing 1 gives
        // alpha 1, not 255.
        assertEquals(Color.fromARGB(1, 1, 200, 0), tint("[0.5, 200, 0, 1]"));
        assertEquals(Color.fromARGB(255, 0, 255, 0), tint("[\"variable.v\", 1, 0]"));
        // Two elements are too few for a colour, so the result is white.
        assertEquals(Color.WHITE, tint("[0.5, 0.5]"));
    }

    @Test
    void literalsAreHexColoursOrGrey() {
        assertEquals(Color.fromRGB(255, 128, 0), tint("\"#FF8000\""));
        // Eight hex digits put alpha first: 80 is alpha, then FF red.
        assertEquals(Color.fromARGB(128, 255, 0, 0), tint("\"80FF0000\""));
        // A plain number is a grey: 0.5 scales to 128, while 200 is above 1 and taken as is.
        assertEquals(Color.fromRGB(128, 128, 128), tint("\"0.5\""));
        assertEquals(Color.fromRGB(200, 200, 200), tint("\"200\""));
        assertEquals(Color.WHITE, tint("\"#XYZ\""));
    }

    @Test
    void gradientsInterpolateBetweenSortedStopsAndClampAtTheEnds() {
        String spread = "{\"minecraft:particle_appearance_tinting\": {\"color\": {\"interpolant\": \"variable.v\","
                + " \"gradient\": [\"#000000\", \"#FF0000\", \"#FFFFFF\"]}}}";
        // Three stops sit at 0, 0.5 and 1, so 0.25 is halfway from black to red, 128.
        assertEquals(Color.fromRGB(128, 0, 0), tint(spread, 0.25));
        assertEquals(Color.fromRGB(255, 128, 128), tint(spread, 0.75));
        assertEquals(Color.fromRGB(0, 0, 0), tint(spread, -1));
        // Values outside [0, 1] clamp to the end stops, black or white.
        assertEquals(Color.WHITE, tint(spread, 2));

        String keyed = "{\"minecraft:particle_appearance_tinting\": {\"color\": {\"interpolant\": \"variable.v\","
                + " \"gradient\": {\"0.6\": [0, 0, 1.0], \"0.2\": \"#FF0000\", \"later\": \"#00FF00\"}}}}";
        // Keys are sorted as positions 0.2 red and 0.6 blue; 0.5 is three quarters of the way,
        // giving red 64 and blue 191, and the non-numeric key adds no green between them.
        assertEquals(Color.fromRGB(64, 0, 191), tint(keyed, 0.5));
    }
}
