package org.cyletor.rpncommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.tape.CalcActivity;
import app.tape.DialogAttrs;

/**
 * Multi-function button. While toggled, it uses its own set of key
 * codes and its alternate text.
 */
public class MultiButton extends CalcButton {

    public int primaryCode;
    public int secondaryCode;
    public int tertiaryCode;
    public CharSequence altText = null;	// If not null, use this instead of label
    public boolean toggled = false;

    @Override
    public void performAction(int type) {
        // Untoggled, the codes of CalcButton apply.
        if (!toggled)
            super.performAction(type);
        else {
            // Toggled: 71 sends secondaryCode, 72 tertiaryCode, and primaryCode is used when the
            // chosen code is below 0. tertiaryCode starts at -1, so until it is set a type-72
            // action sends primaryCode.
            int code = primaryCode;

            switch (type) {
                case 71:
                    if (secondaryCode >= 0)
                        code = secondaryCode;
                    break;

                case 72:
                    if (tertiaryCode >= 0)
                        code = tertiaryCode;
                    break;
                default:
                    break;
            }
            activity.pressKey(code);
        }
    }


    public MultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (CalcActivity)context;
        TypedArray a = context.obtainStyledAttributes(attrs, DialogAttrs.styleable);
        primaryCode = a.getInt(0, -1);
        secondaryCode = a.getInt(2, -1);
        tertiaryCode = -1;			// not read from attributes
        altText = a.getText(1);

        a.recycle();
    }


    /**
     * Update button state for 2-key mode.
     * @param state true to display alt text and activate these keys
     * for 2-key mode, false to display normal text and activate the
     * keys for normal mode.
     */
    public void setToggled(boolean state) {
        toggled = state;
        // Without altText only the key codes change; the text stays as it is.
        if (altText != null)
            setText(toggled? altText : label);
    }
}
