/*
 * Evaluates built-in math functions by name for the Molang engine, returning a double for every
 * call. Missing arguments read as 0.0 through arg, and unknown names return 0.0, so a call never
 * fails for arity. Random functions draw from the RNG held by the caller's Scope.
 */
package com.dortafen.moparticles.molang;

import java.util.List;

/**
 * Built-in {@code math.*} functions. Trigonometry works in degrees, and
 * {@code random} uses the Scope RNG.
 */
public final class MathFunctions {
    public static double call(String name, List<Double> args, MolangEngine.Scope scope) {
        return switch (name) {
            case "abs" -> Math.abs(arg(args, 0));
            case "floor" -> Math.floor(arg(args, 0));
            // Math.round returns a long here, which is widened back to double, e.g. 2.5 gives 3.0.
            case "round" -> Math.round(arg(args, 0));
            case "ceil" -> Math.ceil(arg(args, 0));
            // Casting to long drops the fraction toward zero, e.g. -2.7 gives -2.0.
            case "trunc" -> (long) arg(args, 0);
            case "sin" -> Math.sin(Math.toRadians(arg(args, 0)));
            case "cos" -> Math.cos(Math.toRadians(arg(args, 0)));
            case "tan" -> Math.tan(Math.toRadians(arg(args, 0)));
            case "asin" -> Math.toDegrees(Math.asin(arg(args, 0)));
            case "acos" -> Math.toDegrees(Math.acos(arg(args, 0)));
            case "atan" -> Math.toDegrees(Math.atan(arg(args, 0)));
            case "atan2" -> Math.toDegrees(Math.atan2(arg(args, 0), arg(args, 1)));
            case "sqrt" -> Math.sqrt(arg(args, 0));
            case "pow" -> Math.pow(arg(args, 0), arg(args, 1));
            case "exp" -> Math.exp(arg(args, 0));
            case "ln" -> Math.log(arg(args, 0));
            // A base argument of 0.0, including an omitted one, falls back to the natural log.
            case "log" -> arg(args, 1) == 0.0 ? Math.log(arg(args, 0)) : Math.log(arg(args, 0)) / Math.log(arg(args, 1));
            case "min" -> Math.min(arg(args, 0), arg(args, 1));
            case "max" -> Math.max(arg(args, 0), arg(args, 1));
            case "clamp" -> clamp(arg(args, 0), arg(args, 1), arg(args, 2));
            case "lerp" -> lerp(arg(args, 0), arg(args, 1), arg(args, 2));
            case "inverse_lerp" -> invLerp(arg(args, 0), arg(args, 1), arg(args, 2));
            // Maps v from the input range onto the output range, e.g. v=5 with input 0..10 and
            // output 100..200 gives t=0.5 and then 150.
            case "remap" -> {
                double v = arg(args, 0);
                double imn = arg(args, 1);
                double imx = arg(args, 2);
                double omn = arg(args, 3);
                double omx = arg(args, 4);
                yield lerp(omn, omx, invLerp(imn, imx, v));
            }
            case "saturate" -> clamp(arg(args, 0), 0.0, 1.0);
            case "random" -> {
                // With one argument the result lies in [0, arg); with two it lies in [a, b); with
                // none it lies in [0, 1).
                if (args.size() == 1) yield scope.rng.nextDouble() * arg(args, 0);
                if (args.size() >= 2) yield arg(args, 0) + scope.rng.nextDouble() * (arg(args, 1) - arg(args, 0));
                yield scope.rng.nextDouble();
            }
            case "random_int" -> {
                int lo = (int) arg(args, 0);
                int hi = (int) arg(args, 1);
                if (hi <= lo) yield lo;
                // The range is inclusive at both ends, e.g. lo=2, hi=5 draws nextInt(4) and yields
                // 2 through 5.
                yield lo + scope.rng.nextInt(hi - lo + 1);
            }
            // A die with fewer than one side, or a missing argument, rolls 0.
            case "die_roll" -> (int) arg(args, 0) < 1 ? 0.0 : scope.rng.nextInt((int) arg(args, 0)) + 1;
            case "sign" -> Math.signum(arg(args, 0));
            // A zero divisor yields 0.0; Java % keeps the dividend's sign, so mod(-7, 3) is -1.
            case "mod" -> arg(args, 1) == 0.0 ? 0.0 : arg(args, 0) % arg(args, 1);
            case "pi" -> Math.PI;
            case "tau" -> Math.PI * 2.0;
            case "to_rad" -> Math.toRadians(arg(args, 0));
            case "to_deg" -> Math.toDegrees(arg(args, 0));
            case "hermite_blend" -> arg(args, 0);
            default -> 0.0;
        };
    }

    /**
     * Out-of-range indexes read as 0.0, so missing arguments never throw.
     */
    private static double arg(List<Double> args, int i) {
        return i < args.size() ? args.get(i) : 0.0;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double invLerp(double a, double b, double v) {
        // Equal endpoints would divide by zero, so 0.0 is returned instead.
        if (a == b) return 0.0;
        return (v - a) / (b - a);
    }
}
