/*
 * A text label that reads an optional label text from styled attributes. Each label that has one
 * saves its original text and is pushed onto the front of the activity's list, which starts at
 * lastLabel and continues through previousLabel. The list therefore runs from the most recently
 * constructed label back to the first.
 */
package org.cyletor.rpncommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import app.tape.CalcActivity;
import app.tape.DialogAttrs;

/**
 * Text label. Labels with label text are linked into the activity's
 * list of labels.
 */
public class CalcLabel extends TextView {
    public CharSequence labelText = null;

    public CalcActivity activity;
    public CharSequence originalText;

    public CalcLabel previousLabel;

    public CalcLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (CalcActivity)context;
        TypedArray a = context.obtainStyledAttributes(attrs, DialogAttrs.styleable);

        labelText = a.getText(1);

        a.recycle();

        // Labels without label text stay out of the list and keep a null originalText.
        if (labelText != null) {
            originalText = getText();
            previousLabel = activity.lastLabel;
            activity.lastLabel = this;
        }
    }
}
