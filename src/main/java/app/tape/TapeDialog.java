/*
 * Shows the calculator tape, a list of text lines, in an untitled dialog with share, clear and
 * close buttons. The list is handed in by reference and shared with the caller, so clearing here
 * also empties the caller's tape. loadTape fills such a list from the private file "tape", which
 * TapeWriter writes. refreshText needs infoView, which onCreate looks up, so it can only run after
 * onCreate. refreshText also caches the joined text in tapeText, and the share button sends that
 * text.
 */
package app.tape;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.cyletor.rpncalc.R;

//**************************************************************************************************
// TapeDialog
// Brings up a dialog to handle tape operations.
//**************************************************************************************************

public class TapeDialog extends Dialog {
    //*  Instance Variables **************************************************************************

    public static final int NONE = 0;

    public TapeActivity owner = null;
    public TextView infoView = null;
    public List<String> tape = null;   // current or loaded tape
    /**
     * Set only by refreshText, and only when a tape exists; it stays null until then.
     */
    public String tapeText = null;

    //*  Initialization ******************************************************************************

    public TapeDialog(TapeActivity owner, List<String> t) {
        super(owner, R.style.tapeDialog);
        this.owner = owner;
        tape = t;
    }


    //*  Load Tape ***********************************************************************************
    // Read tape in from internal file

    public static void loadTape(Context context, List<String> tape) {
        // With a null list nothing is read; lines are appended to what the list already holds, so
        // loading twice duplicates them.
        if (tape == null) return;
        String line;
        // A missing file or read error ends loading silently and keeps the lines read so far;
        // try-with-resources closes the reader either way.
        try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(context.openFileInput("tape")))) {
            while ((line = in.readLine()) != null) {
                tape.add(line);
            }

        } catch (Exception e) {
        }
    }


    //*  Refresh the displayed text ******************************************************************
    public final void refreshText() {
        if (tape == null) {
            // With no tape the placeholder string is shown and tapeText keeps its old value.
            infoView.setText(R.string.notape);
        } else {
            StringBuilder sb = new StringBuilder();
            // Every line gets a trailing newline, for example ["1", "2"] becomes "1\n2\n".
            for (String line : tape)
                sb.append(line).append('\n');
            tapeText = sb.toString();
            infoView.setText(tapeText);
        }
    }


    //*  Various UI Callbacks ************************************************************************

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tape);

        infoView = findViewById(R.id.infoView);

        ImageButton shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a tape the share button does nothing.
                if (tape != null) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, tapeText);
                    owner.startActivity(Intent.createChooser(i, "Send tape using:"));
                }
            }
        });

        ImageButton clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty tape: Clear contents
                if (tape != null) {
                    // This clears the shared list itself, then redraws so the dialog shows the
                    // empty text.
                    tape.clear();
                    refreshText();
                }
            }
        });

        ImageButton closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Fills the view once, after all lookups above have run.
        refreshText();
    }

}
