/*
 * Pins down the Molang evaluator's grammar and arithmetic: operator precedence, unary minus,
 * assignment into variable and temp maps, ternaries, return, math functions, queries and vectors.
 * Each test shares one Scope across its eval calls, so variables assigned in one call are visible
 * in later calls of the same test; JUnit builds a new instance, and so a new Scope, for every
 * test.
 */
package com.dortafen.moparticles.molang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MolangEngineTest {

    private final MolangEngine molang = new MolangEngine();
    private final MolangEngine.Scope scope = new MolangEngine.Scope();

    /**
     * eval returns a result object; only its numeric value is compared here.
     */
    private double eval(String src) {
        return molang.eval(src, scope).value;
    }

    @Test
    void precedenceRunsFromProductsToSumsToComparisonsToLogicToTernary() {
        assertEquals(7, eval("1 + 2 * 3"));
        assertEquals(9, eval("(1 + 2) * 3"));
        // Subtraction groups to the left: (10 - 4) - 3 gives 3, not 10 - 1.
        assertEquals(3, eval("10 - 4 - 3"));
        assertEquals(1, eval("1 + 2 > 2"));
        assertEquals(1, eval("1 + 1 == 2 && 2 != 3"));
        // The ternary binds loosest, so 3 + 10 is the whole else branch and the condition 1 picks
        // 2.
        assertEquals(2, eval("1 ? 2 : 3 + 10"));
        assertEquals(12, eval("(1 ? 2 : 3) + 10"));
    }

    @Test
    void minusIsUnaryOrPartOfANegativeLiteralAfterAnOperatorAndBinaryAfterAValue() {
        assertEquals(-6, eval("-2 * 3"));
        assertEquals(-6, eval("3 * -2"));
        assertEquals(5, eval("2 - -3"));
        // A minus after a value is subtraction even with no space before the digit, so 1 -2 is 1
        // minus 2.
        assertEquals(-1, eval("1 -2"));
        assertEquals(1, eval("(2) -1"));
        assertEquals(-3, eval("-(1 + 2)"));
        // Two minus signs negate twice, giving 3.
        assertEquals(3, eval("--3"));
        assertEquals(1, eval("!0"));
        assertEquals(0, eval("!5"));
    }

    @Test
    void assignmentWritesVariablesAndTempsAndChainsToTheRight() {
        assertEquals(8, eval("variable.x = 4; variable.x * 2"));
        assertEquals(4, eval("temp.t = 3; temp.t + 1"));
        assertEquals(6, eval("variable.a = variable.b = 3; variable.a + variable.b"));
        // A bare name with no prefix is stored in the variable map, as speed shows below.
        eval("speed = 2");
        // == compares rather than assigns, so x keeps the 4 set earlier in this test.
        assertEquals(0, eval("variable.x == 5"));

        assertEquals(4.0, scope.variable.get("x"));
        assertEquals(3.0, scope.temp.get("t"));
        assertEquals(3.0, scope.variable.get("b"));
        assertEquals(2.0, scope.variable.get("speed"));
    }

    @Test
    void ternaryNestsToTheRightAndAMissingElseIsZero() {
        assertEquals(5, eval("0 ? 2 : 0 ? 4 : 5"));
        assertEquals(4, eval("0 ? 2 : 1 ? 4 : 5"));
        assertEquals(0, eval("0 ? 2"));
        // Only the chosen branch runs: then stays unset while other becomes 2 and is also the
        // result.
        assertEquals(2, eval("0 ? { variable.then = 1 } : { variable.other = 2 }"));
        assertEquals(3, eval("1 ? 3 : { variable.skipped = 1 }"));
        assertEquals(null, scope.variable.get("then"));
        assertEquals(null, scope.variable.get("skipped"));
        assertEquals(2.0, scope.variable.get("other"));
    }

    @Test
    void nullCoalescingTakesTheRightSideForZero() {
        // Zero counts as missing on the left, so the right side is used; an unset variable reads
        // as zero too.
        assertEquals(5, eval("0 ?? 5"));
        assertEquals(3, eval("3 ?? 5"));
        assertEquals(7, eval("variable.unset ?? 7"));
    }

    @Test
    void andOrGiveOneOrZeroAndEvaluateBothSides() {
        assertEquals(1, eval("2 && 3"));
        assertEquals(0, eval("1 && 0"));
        assertEquals(1, eval("0 || 7"));
        assertEquals(0, eval("0 || 0"));
        // Both sides run even when the left already decides the result, so hit gets set.
        eval("1 || { variable.hit = 1 }");
        assertEquals(1.0, scope.variable.get("hit"));
    }

    @Test
    void divisionAndModuloByZeroGiveZero() {
        assertEquals(0, eval("5 / 0"));
        assertEquals(0, eval("5 % 0"));
        assertEquals(3, eval("7 % 4"));
        assertEquals(0, eval("math.mod(5, 0)"));
    }

    @Test
    void mathFunctionsUseDegreesAndReadMissingArgumentsAsZero() {
        assertEquals(1, eval("math.sin(90)"), 1e-12);
        assertEquals(-1, eval("math.cos(180)"), 1e-12);
        // Angles are in degrees, so atan2(1, 1) is 45 rather than pi/4.
        assertEquals(45, eval("math.atan2(1, 1)"), 1e-12);
        assertEquals(2, eval("math.clamp(5, 0, 2)"));
        assertEquals(2.5, eval("math.lerp(0, 10, 0.25)"));
        assertEquals(150, eval("math.remap(5, 0, 10, 100, 200)"));
        // Equal input bounds cannot be scaled, and the result is the start of the output range.
        assertEquals(100, eval("math.remap(5, 3, 3, 100, 200)"));
        assertEquals(-2, eval("math.trunc(-2.7)"));
        assertEquals(-2, eval("math.floor(-1.5)"));
        assertEquals(3, eval("math.log(8, 2)"));
        assertEquals(3, eval("math.random_int(3, 3)"));
        assertEquals(Math.PI, eval("math.pi"));
        // The missing second argument reads as zero, so max(-4, 0) is 0.
        assertEquals(0, eval("math.max(-4)"));
        assertEquals(0, eval("math.nonsense(4)"));
        assertEquals(1, eval("math.die_roll(1)"));
        // With no arguments the count reads as zero and the roll gives 0.
        assertEquals(0, eval("math.die_roll()"));
    }

    @Test
    void queriesReadTheScopeWithTheirDefaults() {
        scope.query.put("particle_age", 0.25);

        assertEquals(0.25, eval("query.particle_age()"));
        // The parentheses are optional, and the camel-case spelling reaches the same query entry.
        assertEquals(0.25, eval("query.particle_age"));
        assertEquals(0.25, eval("query.ParticleAge()"));
        // Unset queries have defaults: 1 for particle_lifetime and is_alive, 0 for an unknown one.
        assertEquals(1, eval("query.particle_lifetime()"));
        assertEquals(1, eval("query.is_alive()"));
        assertEquals(0, eval("query.nonsense()"));
    }

    @Test
    void bracesGroupStatementsAndReturnStopsEvaluation() {
        assertEquals(5, eval("{ return 5; 7 }"));
        assertEquals(6, eval("variable.a = 2; return variable.a * 3; variable.a = 9"));
        // The assignment after return never runs, so a keeps the 2.
        assertEquals(2.0, scope.variable.get("a"));
        assertEquals(3, eval("{ variable.b = 1; variable.b + 2 }"));
        assertEquals(0, eval(""));
    }

    @Test
    void vectorsArePaddedOrCutToTheCount() {
        // The vector is padded with zeros to the count of 3, or cut to it as in the next line.
        assertEquals(List.of(1.0, 4.0, 0.0), molang.evalVector("[1, 2 * 2]", scope, 3));
        assertEquals(List.of(1.0, 2.0), molang.evalVector("[1, 2, 3]", scope, 2));
        assertEquals(List.of(2.0, 3.0, 0.0), molang.evalVector("[math.clamp(5, 0, 2), math.max(1, 3)]", scope, 3));
    }
}
