/*
 * Collects six custom attribute resource ids in one array, in a fixed order.
 */
package app.tape;

import org.cyletor.rpncalc.R;

public final class DialogAttrs {

    public static final int[] styleable = {
            R.attr.primaryCode,
            R.attr.altText,
            R.attr.secondaryCode,
            R.attr.code,
            R.attr.altCode,
            R.attr.longPressCode
    };

}
