/*
 * Float property for animators that sets one alpha on every direct child of a ViewGroup and stores
 * the value in a view tag, so get returns the last value set.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import org.cyletor.rpncalc.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    @Override
    public Float get(ViewGroup object) {
        Float alpha = (Float) object.getTag(R.id.mtrl_internal_children_alpha_tag);
        // If no value has been set yet, get reports 1.0, which is fully opaque.
        return alpha != null ? alpha : 1.0f;
    }

    @Override
    public void set(ViewGroup object, Float value) {
        float alpha = value;
        // The tag is what get reads back; only children present at this call receive the alpha.
        object.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
        int childCount = object.getChildCount();
        for (int i = 0; i < childCount; i++) {
            object.getChildAt(i).setAlpha(alpha);
        }
    }

    public ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }
}
