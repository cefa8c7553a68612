/*
 * A calculator key that reads its default, long-press and alternate key codes from styled
 * attributes. A click or long click gives optional haptic feedback and a click sound, then
 * performAction picks the code for the press type and passes it to the activity's pressKey.
 * Subclasses override performAction to pick from other codes.
 */
package org.cyletor.rpncommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.widget.Button;

import app.tape.CalcActivity;
import app.tape.DialogAttrs;

/**
 * Calculator key widget. Sends its key code to the activity when pressed.
 */
public class CalcButton extends Button {

    public CalcActivity activity;
    public int defaultCode;
    public int longPressCode;		// -1 if none
    public int altCode;			// -1 if none
    public CharSequence label;

    @Override
    public boolean performClick() {
        if (activity.hapticEnabled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        // The activity's clickCode sets the press type for a plain click, so the activity decides
        // whether a tap sends the default or the alternate code.
        performAction(activity.clickCode);
        return super.performClick();		// View handler
    }

    @Override
    public boolean performLongClick() {
        if (activity.hapticEnabled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        // Keys without a long-press code press key 129 instead.
        if (longPressCode >= 0)
            performAction(71);
        else
            activity.pressKey(129);
        // Returning true consumes the long click.
        return true;
    }

    public void performAction(int type) {
        int code = defaultCode;

        // Type 71 selects the long-press code and type 72 the alternate code; either falls back to
        // defaultCode when its value is -1.
        switch (type) {
            case 71:
                if (longPressCode >= 0)
                    code = longPressCode;
                break;

            case 72:
                if (altCode >= 0)
                    code = altCode;
                break;
            default:
                break;
        }
        activity.pressKey(code);
    }

    public CalcButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be a CalcActivity, or this cast throws.
        activity = (CalcActivity)context;
        TypedArray a = context.obtainStyledAttributes(attrs, DialogAttrs.styleable);

        defaultCode = a.getInt(3, -1);
        longPressCode = a.getInt(5, -1);
        altCode = a.getInt(4, -1);
        label = getText();

        a.recycle();
        // We might not need to reformat the string
        CharSequence fmtLabel = CalcActivity.formatText(label);
        // Compares references, so setText runs only when formatText returned a different object.
        if (fmtLabel != label) {
            label = fmtLabel;
            setText(label);
        }
        setLongClickable(true);
    }
}
