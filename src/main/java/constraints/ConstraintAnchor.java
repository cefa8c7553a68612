/*
 * Holds one edge of a widget: its target and margin when connected, and the solver variable that
 * ConstraintWidget.applyConstraints assigns.
 */
package constraints;

import solver.SolverVariable;

/**
 * One side of a widget. A connected anchor keeps margin away from its target anchor.
 */
public class ConstraintAnchor {
    public final ConstraintWidget owner;
    public ConstraintAnchor target = null;
    public int margin = 0;
    public SolverVariable solverVariable = null;

    public ConstraintAnchor(ConstraintWidget owner) {
        this.owner = owner;
    }

    public boolean isConnected() {
        return target != null;
    }
}
