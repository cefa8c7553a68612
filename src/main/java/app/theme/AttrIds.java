/*
 * Two fixed arrays of raw attribute resource ids, one labelled for theme attributes and one for
 * style attributes.
 */
package app.theme;

public final class AttrIds {

    public static final int[] themeAttrs = {
            2130968968,
            2130968969,
            2130968979,
            2130969019
    };

    public static final int[] styleAttrs = {
            2130969064,
            2130969118,
            2130969119,
            2130969120,
            2130969124,
            2130969127,
            2130969128
    };

}
