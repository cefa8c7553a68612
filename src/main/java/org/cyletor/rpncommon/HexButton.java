package org.cyletor.rpncommon;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Hex button. Buttons with alternate text are linked into the
 * activity's list of hex buttons.
 */
public class HexButton extends MultiButton {

    public HexButton previousHex = null;

    public HexButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Same newest-first linking as the labels, headed by activity.lastHex.
        if (altText != null) {
            previousHex = activity.lastHex;
            activity.lastHex = this;
        }
    }
}
