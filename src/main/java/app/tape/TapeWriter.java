/*
 * Saves a list of lines to the app's private file "tape" on its own thread, replacing any earlier
 * contents, and ends every line with a newline. Call start rather than run to keep the write off
 * the caller's thread.
 */
package app.tape;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Writes out the tape input data cached in our output list, via a separate thread
 */
public class TapeWriter extends Thread {

    public final Context context;
    public final List<String> lines;

    public TapeWriter(Context context, List<String> lines) {
        this.context = context;
        this.lines = lines;
    }

    @Override
    public void run() {
        // A null list leaves any existing file untouched.
        if (lines == null) return;
        try (BufferedWriter out =
                    new BufferedWriter(new OutputStreamWriter(
                            context.openFileOutput("tape", Context.MODE_PRIVATE)))) {
            for (String s : lines) {
                out.write(s);
                out.write('\n');
            }

        } catch (Exception ex) {
            // Write failures are only logged; the file may be left partly written.
            Log.e("RpnCalcPro", "Unable to write tape output file, " + ex);
        }

    }
}
