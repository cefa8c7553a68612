/*
 * Collects equality rows over numbered variables and solves them with the Commons Math simplex
 * solver. Objects such as anchors get one free variable each, looked up by identity, while error
 * and slack variables are new non-negative ones. A soft equality gets an over and an under error
 * variable, and their weighted sum is the only thing minimize() minimizes; hard rows must hold
 * exactly. minimize() turns each row into a dense coefficient array indexed by variable index and
 * writes the solution back into each variable.
 */
package solver;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * Linear constraints on variables. Equalities of strength 8 or more and added rows must hold;
 * weaker equalities are kept as nearly as their error weight, 10^strength, allows.
 * minimize() solves the system and stores each variable's value.
 */
public class LinearSystem {
    private final List<SolverVariable> variables = new ArrayList<>();
    /**
     * Keys are compared by identity, so two equal but distinct objects still get separate
     * variables.
     */
    private final Map<Object, SolverVariable> objectVariables = new IdentityHashMap<>();
    private final List<ArrayRow> rows = new ArrayList<>();
    // Objective weight of each error variable
    private final Map<SolverVariable, Double> errorWeights = new IdentityHashMap<>();

    /** The variable of an object, one per object, of either sign. */
    public SolverVariable createObjectVariable(Object anchor) {
        return objectVariables.computeIfAbsent(anchor, o -> newVariable(false));
    }

    /** A new variable that is at least zero. */
    public SolverVariable createExtraVariable() {
        return newVariable(true);
    }

    private SolverVariable newVariable(boolean nonNegative) {
        // The index is the variable's position in the list, which is also its slot in the solver's
        // point.
        SolverVariable variable = new SolverVariable(variables.size(), nonNegative);
        variables.add(variable);
        return variable;
    }

    public ArrayRow createRow() {
        return new ArrayRow();
    }

    public void addConstraint(ArrayRow row) {
        rows.add(row);
    }

    /** a = b + margin, hard at strength 8 or more, else with error weight 10^strength. */
    public void addEquality(SolverVariable a, SolverVariable b, int margin, int strength) {
        // The row so far reads a − b = margin.
        ArrayRow row = createRow().add(a, 1).add(b, -1);
        row.constant = margin;
        if (strength < 8) {
            double weight = Math.pow(10, strength);
            SolverVariable over = createExtraVariable();
            SolverVariable under = createExtraVariable();
            // Now a − b − over + under = margin, so over − under is a's error; strength 3, for
            // example, costs 1000 per unit of over or under.
            row.add(over, -1).add(under, 1);
            errorWeights.put(over, weight);
            errorWeights.put(under, weight);
        }
        addConstraint(row);
    }

    /** a = value. */
    public void addEquality(SolverVariable a, int value) {
        ArrayRow row = createRow().add(a, 1);
        row.constant = value;
        addConstraint(row);
    }

    public void minimize() {
        int n = variables.size();
        double[] objective = new double[n];
        // Variables with no error weight get 0 in the objective, so with no soft equalities any
        // feasible point is returned.
        for (Map.Entry<SolverVariable, Double> error : errorWeights.entrySet())
            objective[error.getKey().index] = error.getValue();
        List<LinearConstraint> constraints = new ArrayList<>();
        for (ArrayRow row : rows) {
            double[] coefficients = new double[n];
            // Each variable appears at most once per row, because ArrayRow merges repeated
            // variables.
            for (Map.Entry<SolverVariable, Double> term : row.variables.entrySet())
                coefficients[term.getKey().index] += term.getValue();
            constraints.add(new LinearConstraint(coefficients, Relationship.EQ, row.constant));
        }
        for (SolverVariable variable : variables) {
            if (variable.nonNegative) {
                double[] coefficients = new double[n];
                coefficients[variable.index] = 1;
                // Non-negativity is added as an explicit row, because the solver below is told to
                // allow negative values so that object variables stay free.
                constraints.add(new LinearConstraint(coefficients, Relationship.GEQ, 0));
            }
        }
        // An infeasible or unbounded system, or more than 10000 iterations, makes optimize throw,
        // and then no values are stored.
        PointValuePair solution = new SimplexSolver().optimize(new MaxIter(10000),
                new LinearObjectiveFunction(objective, 0), new LinearConstraintSet(constraints),
                GoalType.MINIMIZE, new NonNegativeConstraint(false));
        double[] point = solution.getPoint();
        for (SolverVariable variable : variables)
            variable.value = point[variable.index];
    }
}
