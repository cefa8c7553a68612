/*
 * Turns a widget into equalities in a LinearSystem. Each anchor gets the variable of its anchor
 * object, a widget with no parent is pinned at 0, 0, each connected anchor is tied to its target's
 * variable, and a fixed dimension ties right to left and bottom to top. Because variables are
 * looked up per anchor object, widgets can be applied in any order and still share their targets'
 * variables.
 */
package constraints;

import solver.LinearSystem;

/**
 * A rectangle placed by the linear system: its four anchors are variables, connected anchors keep
 * their margins, and a widget that does not stretch keeps its width and height.
 */
public class ConstraintWidget {
    // Dimension that stretches between the two connected ends
    public static final int MATCH_CONSTRAINT = 3;

    public ConstraintAnchor leftAnchor = new ConstraintAnchor(this);
    public ConstraintAnchor topAnchor = new ConstraintAnchor(this);
    public ConstraintAnchor rightAnchor = new ConstraintAnchor(this);
    public ConstraintAnchor bottomAnchor = new ConstraintAnchor(this);
    /**
     * Start sides sit at even indexes and end sides at odd ones, an order applyConstraints relies
     * on for the sign of the margin.
     */
    public ConstraintAnchor[] anchors = {leftAnchor, rightAnchor, topAnchor, bottomAnchor};
    public ConstraintWidget parent = null;
    public String debugName = null;
    public int width = 0;
    public int height = 0;
    public int horizontalDimension = 0;
    public int verticalDimension = 0;
    public boolean active = true;

    public int getHorizontalDimension() {
        return horizontalDimension;
    }

    public int getVerticalDimension() {
        return verticalDimension;
    }

    public boolean isActive() {
        return active;
    }

    public void applyConstraints(LinearSystem linearSystem) {
        for (ConstraintAnchor anchor : anchors)
            anchor.solverVariable = linearSystem.createObjectVariable(anchor);
        if (parent == null) {
            linearSystem.addEquality(leftAnchor.solverVariable, 0);
            linearSystem.addEquality(topAnchor.solverVariable, 0);
        }
        // Left and top sit margin after their targets, right and bottom margin before theirs.
        for (int i = 0; i < anchors.length; i++) {
            ConstraintAnchor anchor = anchors[i];
            if (anchor.isConnected()) {
                int margin = (i % 2 == 0) ? anchor.margin : -anchor.margin;
                // Strength 8 makes every connection hard. For example, a left anchor with margin
                // 100 on the root's left gives left = 100, while a right anchor with margin 8 sits
                // 8 before its target.
                linearSystem.addEquality(anchor.solverVariable,
                        linearSystem.createObjectVariable(anchor.target), margin, 8);
            }
        }
        // Only horizontalDimension decides stretching; otherwise width is used, so left 100 with
        // width 200 gives right 300.
        if (getHorizontalDimension() != MATCH_CONSTRAINT)
            linearSystem.addEquality(rightAnchor.solverVariable, leftAnchor.solverVariable, width, 8);
        if (getVerticalDimension() != MATCH_CONSTRAINT)
            linearSystem.addEquality(bottomAnchor.solverVariable, topAnchor.solverVariable, height, 8);
    }
}
