/*
 * A numbered solver variable whose value stays 0 until LinearSystem.minimize stores its solution.
 */
package solver;

/**
 * A variable of the linear system; minimize() stores its solved value.
 */
public class SolverVariable {
    public final int index;
    public final boolean nonNegative;
    public double value = 0;

    public SolverVariable(int index, boolean nonNegative) {
        this.index = index;
        this.nonNegative = nonNegative;
    }
}
