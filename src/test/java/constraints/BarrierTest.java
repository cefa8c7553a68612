/*
 * Places two widgets under a root in a LinearSystem and checks where a Barrier over both of them
 * ends up. A spans 100 to 300 on both axes and B spans 50 to 200, so the expected edges can be
 * read off directly.
 */
package constraints;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import solver.LinearSystem;

public class BarrierTest {
    /**
     * JUnit creates a new instance for each test, so a change such as b.active does not reach the
     * other tests.
     */
    private final ConstraintWidget root = new ConstraintWidget();
    private final ConstraintWidget a = widget("A", 100, 200);
    private final ConstraintWidget b = widget("B", 50, 150);

    /** A widget at offset from the root's left and top, size wide and high. */
    private ConstraintWidget widget(String name, int offset, int size) {
        ConstraintWidget widget = new ConstraintWidget();
        widget.debugName = name;
        widget.parent = root;
        widget.leftAnchor.target = root.leftAnchor;
        widget.leftAnchor.margin = offset;
        widget.topAnchor.target = root.topAnchor;
        widget.topAnchor.margin = offset;
        widget.width = size;
        widget.height = size;
        return widget;
    }

    private Barrier barrier(int side, int margin) {
        Barrier barrier = new Barrier();
        barrier.debugName = "barrier";
        barrier.parent = root;
        barrier.widgets = new ConstraintWidget[] {a, b};
        barrier.widgetCount = 2;
        barrier.barrierSide = side;
        barrier.margin = margin;
        return barrier;
    }

    private double solve(Barrier barrier, ConstraintAnchor anchor) {
        root.width = 1000;
        root.height = 1000;
        LinearSystem system = new LinearSystem();
        // The root has no parent, so its left and top are pinned at 0.
        root.applyConstraints(system);
        a.applyConstraints(system);
        b.applyConstraints(system);
        barrier.applyConstraints(system);
        system.minimize();
        return anchor.solverVariable.value;
    }

    @Test
    public void barrierSitsAtTheOutermostEdge() {
        Barrier right = barrier(1, 8);
        // Right side: the larger right edge, 300, plus the margin 8.
        assertEquals(308, solve(right, right.leftAnchor), 1e-6);
        Barrier left = barrier(0, 0);
        // Left side: the smaller left edge, which is B's 50.
        assertEquals(50, solve(left, left.leftAnchor), 1e-6);
        Barrier bottom = barrier(3, 0);
        // Bottom side: A's bottom at 300 lies below B's at 200.
        assertEquals(300, solve(bottom, bottom.topAnchor), 1e-6);
        assertEquals("[Barrier] barrier {A, B}", bottom.toString());
    }

    @Test
    public void inactiveWidgetIsLeftOutWithoutConnections() {
        b.active = false;
        Barrier left = barrier(0, 0);
        left.allowsConnections = false;
        // With B left out, only A's left edge at 100 counts.
        assertEquals(100, solve(left, left.leftAnchor), 1e-6);
    }
}
