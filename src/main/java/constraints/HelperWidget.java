/*
 * Holds the group a helper acts on: widgets[0] to widgets[widgetCount − 1].
 */
package constraints;

/**
 * A widget that works on a group of other widgets.
 */
public class HelperWidget extends ConstraintWidget {
    public ConstraintWidget[] widgets = new ConstraintWidget[4];
    public int widgetCount = 0;
}
