/*
 * Builds one equality row for LinearSystem, with coefficients keyed by variable in insertion
 * order.
 */
package solver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One linear equation: the sum of coefficient times variable equals constant.
 */
public class ArrayRow {
    public final Map<SolverVariable, Double> variables = new LinkedHashMap<>();
    public double constant = 0;

    public ArrayRow add(SolverVariable variable, double coefficient) {
        // A variable added twice gets the sum of its coefficients, so 1 and −1 leave an entry of
        // 0.
        variables.merge(variable, coefficient, Double::sum);
        return this;
    }

    /** a &gt;= b + margin: a - b - slack = margin, slack &gt;= 0. */
    public ArrayRow createRowGreaterThan(SolverVariable a, SolverVariable b, SolverVariable slack, int margin) {
        // Only the constant is set and earlier terms stay; the slack must be a non-negative
        // variable for the inequality to hold.
        constant = margin;
        return add(a, 1).add(b, -1).add(slack, -1);
    }

    /** a &lt;= b - margin: a - b + slack = -margin, slack &gt;= 0. */
    public ArrayRow createRowLowerThan(SolverVariable a, SolverVariable b, SolverVariable slack, int margin) {
        constant = -margin;
        return add(a, 1).add(b, -1).add(slack, 1);
    }
}
