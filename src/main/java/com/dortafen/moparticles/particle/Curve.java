/*
 * Maps a Molang-driven input onto a one-dimensional curve defined by numeric nodes. parse turns
 * the JSON fields type, nodes, input and horizontal_range into an immutable Curve, wrapping the
 * two expressions as MolangExpr. evaluate divides the input by the range, clamps the result into
 * [0, 1], and hands it to linear, cubic Bezier or Catmull-Rom interpolation over the nodes.
 */
package com.dortafen.moparticles.particle;

import com.dortafen.moparticles.molang.MolangEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A Bedrock particle particle_curve definition evaluator.
 *
 * Optional JSON shape:
 * { "type": "bezier|linear|catmull_rom", "nodes": [0,1,0.3], "input": "query...", "horizontal_range": 2 }
 */
public final class Curve
{
    /**
     * parse maps any type string other than bezier or catmull_rom to LINEAR.
     */
    public enum Type { LINEAR, BEZIER, CATMULL_ROM }

    public final String name;
    public final Type type;
    public final double[] nodes;
    public final MolangExpr input;
    public final MolangExpr horizontalRange;

    public Curve(String name, Type type, double[] nodes, MolangExpr input, MolangExpr horizontalRange)
    {
        this.name = name;
        this.type = type;
        this.nodes = nodes;
        this.input = input;
        this.horizontalRange = horizontalRange;
    }

    public static Curve parse(String name, JsonObject o, MolangEngine molang)
    {
        // Lower-casing lets spellings such as "Bezier" or "CATMULL_ROM" match.
        String typeStr = ParticleParser.optString(o, "type", "linear").toLowerCase();
        Type t = switch (typeStr)
        {
            case "bezier" -> Type.BEZIER;
            case "catmull_rom" -> Type.CATMULL_ROM;
            default -> Type.LINEAR;
        };

        double[] nodes = new double[0];
        if (o.has("nodes") && o.get("nodes").isJsonArray())
        {
            JsonArray a = o.getAsJsonArray("nodes");
            nodes = new double[a.size()];
            for (int i = 0; i < a.size(); i++)
            {
                JsonElement n = a.get(i);
                // A node that is not a JSON number goes through molang.evalLiteral once, here at
                // parse time, so its value is fixed for the life of the curve and does not vary
                // per particle.
                if (n.isJsonPrimitive() && n.getAsJsonPrimitive().isNumber())
                    nodes[i] = n.getAsDouble();
                else
                    nodes[i] = molang.evalLiteral(n.getAsString());
            }
        }
        // An absent or empty nodes array becomes a single 0, so evaluate always has a node and
        // every curve type falls back to that constant.
        if (nodes.length == 0) nodes = new double[]{0};

        // Missing fields give literal "0" for input and "1" for the range, so a bare curve
        // evaluates at t = 0.
        MolangExpr input = parseExpr(o.get("input"), molang, "0");
        MolangExpr horizontalRange = parseExpr(o.get("horizontal_range"), molang, "1");

        return new Curve(name, t, nodes, input, horizontalRange);
    }

    /**
     * JSON numbers and missing, null or non-primitive values become literal expressions; string
     * and boolean primitives are kept as Molang source and are evaluated against the scope on each
     * call.
     */
    private static MolangExpr parseExpr(JsonElement e, MolangEngine molang, String def)
    {
        if (e == null || e.isJsonNull()) return new MolangExpr(def, molang, true);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return new MolangExpr(String.valueOf(e.getAsDouble()), molang, true);
        if (e.isJsonPrimitive()) return new MolangExpr(e.getAsString(), molang, false);
        return new MolangExpr(def, molang, true);
    }

    public double evaluate(MolangEngine.Scope scope)
    {
        if (nodes == null || nodes.length == 0) return 0;

        double inputValue = input == null ? 0 : input.eval(scope);
        double hr = horizontalRange == null ? 1 : horizontalRange.eval(scope);
        // A range of near zero is replaced by 1 to avoid dividing by zero, so input 0.5 with range
        // 0 gives t = 0.5.
        if (Math.abs(hr) < 1.0e-9) hr = 1;

        // Example: input 3 with range 2 gives 1.5, clamped to 1, which selects the last node.
        double t = clamp01(inputValue / hr);

        return switch (type)
        {
            case LINEAR -> linear(t, nodes);
            case BEZIER -> bezier(t, nodes);
            case CATMULL_ROM -> catmullRom(t, nodes);
            default -> 0;
        };
    }

    private static double linear(double t, double[] nodes)
    {
        if (nodes.length == 1) return nodes[0];
        // Example: with 5 nodes and t = 0.6, pos = 2.4, i = 2, j = 3, f = 0.4. At t = 1, i = 4 and
        // j is held at 4, so the result is exactly the last node.
        double pos = t * (nodes.length - 1);
        int i = (int) Math.floor(pos);
        int j = Math.min(nodes.length - 1, i + 1);
        double f = pos - i;
        return nodes[i] + (nodes[j] - nodes[i]) * f;
    }

    private static double bezier(double t, double[] p)
    {
        double[] q = new double[4];
        int copy = Math.min(4, p.length);
        System.arraycopy(p, 0, q, 0, copy);
        // Only the first four nodes are used. Fewer are padded by repeating the last one given, so
        // nodes [a, b] become control points [a, b, b, b].
        for (int i = copy; i < 4; i++) q[i] = q[Math.max(0, i - 1)];
        double u = 1 - t;
        return u * u * u * q[0]
                + 3 * u * u * t * q[1]
                + 3 * u * t * t * q[2]
                + t * t * t * q[3];
    }

    private static double catmullRom(double t, double[] p)
    {
        // Fewer than four nodes cannot form a Catmull-Rom segment, so linear interpolation is used
        // instead.
        if (p.length < 4) return linear(t, p);
        // Each run of four consecutive nodes is one segment that interpolates between its middle
        // two. Example: 6 nodes give 3 segments; t = 0.5 gives scaled 1.5, seg 1, localT 0.5,
        // moving halfway between p[2] and p[3].
        int segments = p.length - 3;
        double scaled = t * segments;
        // At t = 1 the floor would be one past the last segment, so it is clamped to segments - 1
        // with localT = 1. The formula then returns p[seg + 2], which is the second-to-last node.
        int seg = Math.min(segments - 1, Math.max(0, (int) Math.floor(scaled)));
        double localT = scaled - seg;
        if (seg == segments - 1) localT = Math.min(1, localT);

        double p0 = p[seg];
        double p1 = p[seg + 1];
        double p2 = p[seg + 2];
        double p3 = p[seg + 3];
        double t2 = localT * localT;
        double t3 = t2 * localT;

        // Uniform Catmull-Rom spline: localT 0 yields p1 and localT 1 yields p2, while p0 and p3
        // only shape the tangents.
        return 0.5 * ((2.0 * p1) + (-p0 + p2) * localT + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t3);
    }

    private static double clamp01(double v)
    {
        if (v < 0) return 0;
        if (v > 1) return 1;
        return v;
    }

    /**
     * Pairs a Molang source string with the engine that runs it; literal expressions ignore the
     * scope passed to eval.
     */
    public static final class MolangExpr
    {
        public final String src;
        public final MolangEngine engine;
        public final boolean literal;

        public MolangExpr(String src, MolangEngine engine, boolean literal)
        {
            this.src = src;
            this.engine = engine;
            this.literal = literal;
        }

        public double eval(MolangEngine.Scope s)
        {
            return literal ? engine.evalLiteral(src) : engine.eval(src, s).value;
        }
    }
}
