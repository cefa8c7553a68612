/*
 * Turns a barrier helper into solver rows. It gives its four anchors solver variables, then binds
 * the anchor on barrierSide to the matching anchor of each referenced widget with a slack
 * inequality plus a weighted equality. It then collapses its opposite anchor onto that side and
 * ties it toward the parent. The equality strength drops when any referenced widget stretches
 * along the barrier's axis. Sides index the anchors array: 0 left, 1 right, 2 top, 3 bottom.
 */
package constraints;

import solver.ArrayRow;
import solver.LinearSystem;
import solver.SolverVariable;

public class Barrier extends HelperWidget {
    /**
     * Index into anchors, 0 to 3; any other value makes applyConstraints stop after creating
     * anchor variables.
     */
    public int barrierSide = 0;
    /**
     * When true, every referenced widget is constrained; when false, only widgets whose isActive()
     * is true.
     */
    public boolean allowsConnections = true;
    /**
     * Gap added to each widget's own margin in the rows built for that widget.
     */
    public int margin = 0;

    @Override
    public void applyConstraints(LinearSystem linearSystem) {
        // Fixes the index order left 0, right 1, top 2, bottom 3, which both anchors[side] and
        // each widget's anchors[barrierSide] rely on.
        anchors[0] = leftAnchor;
        anchors[2] = topAnchor;
        anchors[1] = rightAnchor;
        anchors[3] = bottomAnchor;
        // Runs before the range check, so even an invalid side leaves all four anchors with
        // variables.
        for (int i = 0; i < anchors.length; i++) {
            anchors[i].solverVariable = linearSystem.createObjectVariable(anchors[i]);
        }
        int side = barrierSide;
        if (side < 0 || side >= 4) {
            return;
        }
        ConstraintAnchor anchor = anchors[side];

        // Does any referenced widget stretch along the barrier's axis?
        boolean hasMatchConstraint = false;
        // A referenced widget with dimension MATCH_CONSTRAINT on the barrier's axis and both ends
        // connected forces the weaker equality.
        for (int i = 0; i < widgetCount; i++) {
            ConstraintWidget constraintWidget = widgets[i];
            if (allowsConnections || constraintWidget.isActive()) {
                if ((barrierSide == 0 || barrierSide == 1) && constraintWidget.getHorizontalDimension() == MATCH_CONSTRAINT
                        && constraintWidget.leftAnchor.target != null && constraintWidget.rightAnchor.target != null) {
                    hasMatchConstraint = true;
                    break;
                }
                if ((barrierSide == 2 || barrierSide == 3) && constraintWidget.getVerticalDimension() == MATCH_CONSTRAINT
                        && constraintWidget.topAnchor.target != null && constraintWidget.bottomAnchor.target != null) {
                    hasMatchConstraint = true;
                    break;
                }
            }
        }
        boolean horizontallyConnected = leftAnchor.isConnected() || rightAnchor.isConnected();
        boolean verticallyConnected = topAnchor.isConnected() || bottomAnchor.isConnected();
        // Strong only if no widget stretches and the barrier itself has a connection on its own
        // axis. For example, side 1 with rightAnchor connected gives strength 5, but one
        // stretching widget lowers it to 4.
        boolean strongEquality = !hasMatchConstraint
                && (barrierSide == 0 && horizontallyConnected || barrierSide == 2 && verticallyConnected
                || barrierSide == 1 && horizontallyConnected || barrierSide == 3 && verticallyConnected);
        int strength = strongEquality ? 5 : 4;

        for (int i = 0; i < widgetCount; i++) {
            ConstraintWidget constraintWidget = widgets[i];
            if (allowsConnections || constraintWidget.isActive()) {
                // The widget's anchor on the same side as the barrier, stored back into that
                // anchor.
                SolverVariable widgetVariable = linearSystem.createObjectVariable(constraintWidget.anchors[barrierSide]);
                ConstraintAnchor[] widgetAnchors = constraintWidget.anchors;
                widgetAnchors[barrierSide].solverVariable = widgetVariable;
                int widgetMargin;
                // The widget's own margin counts only when that anchor targets this barrier;
                // otherwise it is zero.
                if (widgetAnchors[barrierSide].target != null && widgetAnchors[barrierSide].target.owner == this) {
                    widgetMargin = widgetAnchors[barrierSide].margin;
                } else {
                    widgetMargin = 0;
                }
                // Right and bottom barriers get a greater-than row using margin plus widgetMargin;
                // with margin 8 and widgetMargin 4 that is 12.
                if (barrierSide != 0 && barrierSide != 2) {
                    int rowMargin = margin + widgetMargin;
                    ArrayRow row = linearSystem.createRow();
                    SolverVariable slack = linearSystem.createExtraVariable();
                    slack.value = 0;
                    row.createRowGreaterThan(anchor.solverVariable, widgetVariable, slack, rowMargin);
                    linearSystem.addConstraint(row);
                } else {
                    // Left and top barriers get a lower-than row using margin minus widgetMargin;
                    // the same numbers give 4.
                    int rowMargin = margin - widgetMargin;
                    ArrayRow row = linearSystem.createRow();
                    SolverVariable slack = linearSystem.createExtraVariable();
                    slack.value = 0;
                    row.createRowLowerThan(anchor.solverVariable, widgetVariable, slack, rowMargin);
                    linearSystem.addConstraint(row);
                }
                // The equality always adds the two margins, 12 in the example above, at the
                // strength chosen earlier.
                linearSystem.addEquality(anchor.solverVariable, widgetVariable, margin + widgetMargin, strength);
            }
        }

        SolverVariable variable;
        ConstraintAnchor parentAnchor;
        // The opposite anchor is held equal to the barrier side at strength 8, giving zero extent;
        // a weaker strength-4 tie then pulls it toward the parent.
        if (barrierSide == 0) {
            linearSystem.addEquality(rightAnchor.solverVariable, leftAnchor.solverVariable, 0, 8);
            linearSystem.addEquality(leftAnchor.solverVariable, parent.rightAnchor.solverVariable, 0, 4);
            variable = leftAnchor.solverVariable;
            parentAnchor = parent.leftAnchor;
        } else if (barrierSide == 1) {
            linearSystem.addEquality(leftAnchor.solverVariable, rightAnchor.solverVariable, 0, 8);
            linearSystem.addEquality(leftAnchor.solverVariable, parent.leftAnchor.solverVariable, 0, 4);
            variable = leftAnchor.solverVariable;
            parentAnchor = parent.rightAnchor;
        } else if (barrierSide == 2) {
            linearSystem.addEquality(bottomAnchor.solverVariable, topAnchor.solverVariable, 0, 8);
            linearSystem.addEquality(topAnchor.solverVariable, parent.bottomAnchor.solverVariable, 0, 4);
            variable = topAnchor.solverVariable;
            parentAnchor = parent.topAnchor;
        } else if (barrierSide == 3) {
            linearSystem.addEquality(topAnchor.solverVariable, bottomAnchor.solverVariable, 0, 8);
            linearSystem.addEquality(topAnchor.solverVariable, parent.topAnchor.solverVariable, 0, 4);
            variable = topAnchor.solverVariable;
            parentAnchor = parent.bottomAnchor;
        } else {
            return;
        }
        // Adds a strength-0 equality between the barrier side and the parent's anchor on the same
        // side.
        linearSystem.addEquality(variable, parentAnchor.solverVariable, 0, 0);
    }


    @Override
    public String toString() {
        // Produces "[Barrier] name {a, b}" from the debug names of the referenced widgets.
        StringBuilder sb = new StringBuilder("[Barrier] ");
        sb.append(debugName);
        sb.append(" {");
        for (int i = 0; i < widgetCount; i++) {
            ConstraintWidget constraintWidget = widgets[i];
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(constraintWidget.debugName);
        }
        return sb.append("}").toString();
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
