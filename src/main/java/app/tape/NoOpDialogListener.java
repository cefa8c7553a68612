/*
 * Dialog button listener with an empty handler; the constructor takes the activity but keeps no
 * reference to it.
 */
package app.tape;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
public class NoOpDialogListener implements DialogInterface.OnClickListener {

    public NoOpDialogListener(TapeActivity tapeActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
