/*
 * Keeps the tape as a list of text lines shared with subclasses: onCreate fills it through
 * TapeDialog, onPause hands a copy to a started TapeWriter, and showTape opens a dialog over the
 * list.
 */
package app.tape;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that keeps a tape of finished keys: read back when it is created, written out by a
 * TapeWriter when it pauses, and shown by a TapeDialog.
 */
public class TapeActivity extends Activity {

    public List<String> tape = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any subclass setup, so the loaded lines are in place before any key adds
        // one.
        TapeDialog.loadTape(this, tape);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The writer gets its own copy, so keys pressed meanwhile do not change what it writes.
        new TapeWriter(this, new ArrayList<>(tape)).start();
    }

    /** Shows the tape and returns its dialog. */
    public TapeDialog showTape() {
        TapeDialog dialog = new TapeDialog(this, tape);
        dialog.show();
        return dialog;
    }
}
