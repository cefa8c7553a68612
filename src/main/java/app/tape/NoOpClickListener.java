/*
 * Dialog click listener whose handler does nothing; the activity passed in is ignored.
 */
package app.tape;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(TapeActivity tapeActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
