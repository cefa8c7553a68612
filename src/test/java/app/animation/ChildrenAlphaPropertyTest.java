/*
 * Checks under Robolectric that ChildrenAlphaProperty.CHILDREN_ALPHA reads 1.0 for a group of
 * fresh views, gives every child the alpha it is set to, and can be driven by an ObjectAnimator.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChildrenAlphaPropertyTest {

    @Test
    public void setsAndReadsTheChildrenAlpha() {
        FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication());
        View first = new View(group.getContext());
        View second = new View(group.getContext());
        group.addView(first);
        group.addView(second);
        // Fresh views have alpha 1, so the property starts at 1.0.
        assertEquals(1.0f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);
        ChildrenAlphaProperty.CHILDREN_ALPHA.set(group, 0.5f);
        assertEquals(0.5f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);
        assertEquals(0.5f, first.getAlpha(), 0f);
        assertEquals(0.5f, second.getAlpha(), 0f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(group, ChildrenAlphaProperty.CHILDREN_ALPHA, 0.5f, 0.2f);
        animator.start();
        // end() jumps straight to the final value 0.2 without waiting for frames; the float result
        // is compared with a small tolerance.
        animator.end();
        assertEquals(0.2f, first.getAlpha(), 1e-6f);
        assertEquals(0.2f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 1e-6f);
    }
}
