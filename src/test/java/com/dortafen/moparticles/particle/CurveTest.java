/*
 * Checks the curve shapes Curve.parse builds from JSON by evaluating each at chosen values of its
 * input, variable.t. The at helper parses a curve under the name variable.c and evaluates it in a
 * fresh scope holding only t.
 */
package com.dortafen.moparticles.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class CurveTest {

    private final MolangEngine molang = new MolangEngine();

    /** The curve's value where its input, variable.t, is {@code t}. */
    private double at(String curve, double t) {
        JsonObject json = JsonParser.parseString(curve).getAsJsonObject();
        MolangEngine.Scope scope = new MolangEngine.Scope();
        scope.variable.put("t", t);
        return Curve.parse("variable.c", json, molang).evaluate(scope);
    }

    @Test
    void linearInterpolatesBetweenEvenlySpacedNodes() {
        String curve = "{\"type\": \"linear\", \"input\": \"variable.t\", \"nodes\": [0, 10, 20]}";
        assertEquals(0, at(curve, 0));
        // Three nodes span [0, 1] in steps of 0.5, so 0.25 lies halfway between 0 and 10.
        assertEquals(5, at(curve, 0.25));
        assertEquals(20, at(curve, 1));
        assertEquals(7, at("{\"nodes\": [7]}", 0.5));
        // An unknown type behaves as linear, and a single node is constant.
        assertEquals(5, at("{\"type\": \"unknown\", \"input\": \"variable.t\", \"nodes\": [0, 10]}", 0.5));
    }

    @Test
    void bezierUsesFourControlPointsRepeatingTheLast() {
        // Bernstein weights at 0.5 are 1/8, 3/8, 3/8, 1/8, so 0, 1, 1, 0 gives 0.75; nodes 0 and 1
        // become 0, 1, 1, 1 and give 0.875.
        assertEquals(0.75, at("{\"type\": \"bezier\", \"input\": \"variable.t\", \"nodes\": [0, 1, 1, 0]}", 0.5), 1e-12);
        assertEquals(0.875, at("{\"type\": \"bezier\", \"input\": \"variable.t\", \"nodes\": [0, 1]}", 0.5), 1e-12);
    }

    @Test
    void catmullRomPassesThroughTheInnerNodesAndFallsBackToLinear() {
        // The first and last nodes only steer the ends: t runs from 1 to 8 across the three inner
        // segments, so 1/3 lands on 2.
        String curve = "{\"type\": \"catmull_rom\", \"input\": \"variable.t\", \"nodes\": [0, 1, 2, 4, 8, 16]}";
        assertEquals(1, at(curve, 0), 1e-12);
        assertEquals(2, at(curve, 1.0 / 3), 1e-12);
        assertEquals(8, at(curve, 1), 1e-12);
        assertEquals(0.5, at("{\"type\": \"catmull_rom\", \"input\": \"variable.t\", \"nodes\": [0, 0, 1, 1]}", 0.5), 1e-12);
        // Two nodes are too few for the spline, so the curve falls back to linear between 0 and 2.
        assertEquals(1, at("{\"type\": \"catmull_rom\", \"input\": \"variable.t\", \"nodes\": [0, 2]}", 0.5));
    }

    @Test
    void horizontalRangeScalesTheInputWhichIsClamped() {
        // The input is divided by the range of 2 and clamped to [0, 1]: t of 1 gives 0.5 and so 5,
        // 3 clamps to 10, and -1 clamps to 0.
        String curve = "{\"input\": \"variable.t\", \"horizontal_range\": 2, \"nodes\": [0, 10]}";
        assertEquals(5, at(curve, 1));
        assertEquals(10, at(curve, 3));
        assertEquals(0, at(curve, -1));
        // A range of zero does not divide by zero: input 1 gives the last node.
        assertEquals(10, at("{\"input\": \"variable.t\", \"horizontal_range\": 0, \"nodes\": [0, 10]}", 1));
    }
}
