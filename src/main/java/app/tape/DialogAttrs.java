package app.tape;

public final class DialogAttrs {

    /**
     * Dialog attribute resource ids, kept in ascending numeric order.
     */
    public static final int[] styleable = {
            2130968621,
            2130968622,
            2130968623,
            2130968972,
            2130968980,
            2130969324
    };

}
